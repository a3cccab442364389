/*
 * Describes one image element: where its file is, its thumbnail and captions, its display flags,
 * its pan-zoom tile settings and an optional KenBurnsDescription. Rectangles are stored as float
 * or int arrays and rebuilt into android Rect or RectF objects on each get, so every getter
 * returns a new object and changing it does not affect the stored values. getFilePath joins the
 * file source's folder and the file name into one path.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.File;
import java.io.Serializable;

/**
 * An image on the page: its file (or, for a pan-zoom image, its folder of tiles), thumbnail,
 * captions, whether it is a button, opens full screen, pans by itself (Ken Burns) or can be panned
 * and zoomed, and whether it enriches the page background.
 */
public class LEImageDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * The folder part of getFilePath; when this is null, getFilePath returns fileName alone.
     */
    private FileSource fileSource;
    private String fileName;
    private FileSource thumbSource;
    private String caption;
    private boolean showedCaption;
    private String fullScreenCaption;
    private boolean showedCaptionFullScreen;
    private int cellBackgroundColor;
    private boolean button;
    private boolean fullScreen;
    private boolean transparentInLayout;
    private boolean backgroundEnrichment;
    private boolean panZoom;
    /**
     * Pan-zoom settings are stored as given; the format starts null and the tile width starts 0.
     */
    private String pzReelImageFormat;
    private int pzTileWidth;
    /**
     * Null until set.
     */
    private KenBurnsDescription kenBurnsDescription;
    /**
     * Four floats in the order left, top, right, bottom, or null until setRelativeContentRect
     * runs.
     */
    private float[] relativeContentRect;
    /**
     * Two ints, width then height, or null until setPZSizeToApply runs.
     */
    private int[] pzSizeToApply;

    public FileSource getFileSource() {
        return fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        this.fileSource = fileSource;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public FileSource getThumbSource() {
        return thumbSource;
    }

    public void setThumbSource(FileSource thumbSource) {
        this.thumbSource = thumbSource;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowedCaption() {
        return showedCaption;
    }

    public void setShowedCaption(boolean showedCaption) {
        this.showedCaption = showedCaption;
    }

    public String getFullScreenCaption() {
        return fullScreenCaption;
    }

    public void setFullScreenCaption(String fullScreenCaption) {
        this.fullScreenCaption = fullScreenCaption;
    }

    public boolean isShowedCaptionFullScreen() {
        return showedCaptionFullScreen;
    }

    public void setShowedCaptionFullScreen(boolean showedCaptionFullScreen) {
        this.showedCaptionFullScreen = showedCaptionFullScreen;
    }

    public int getCellBackgroundColor() {
        return cellBackgroundColor;
    }

    public void setCellBackgroundColor(int cellBackgroundColor) {
        this.cellBackgroundColor = cellBackgroundColor;
    }

    public boolean isButton() {
        return button;
    }

    public void setButton(boolean button) {
        this.button = button;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isTransparentInLayout() {
        return transparentInLayout;
    }

    public void setTransparentInLayout(boolean transparentInLayout) {
        this.transparentInLayout = transparentInLayout;
    }

    public boolean isBackgroundEnrichment() {
        return backgroundEnrichment;
    }

    public void setBackgroundEnrichment(boolean backgroundEnrichment) {
        this.backgroundEnrichment = backgroundEnrichment;
    }

    public boolean isPanZoom() {
        return panZoom;
    }

    public void setPanZoom(boolean panZoom) {
        this.panZoom = panZoom;
    }

    public String getPZReelImageFormat() {
        return pzReelImageFormat;
    }

    public void setPZReelImageFormat(String pzReelImageFormat) {
        this.pzReelImageFormat = pzReelImageFormat;
    }

    public int getPZTileWidth() {
        return pzTileWidth;
    }

    public void setPZTileWidth(int pzTileWidth) {
        this.pzTileWidth = pzTileWidth;
    }

    public KenBurnsDescription getKenBurnsDescription() {
        return kenBurnsDescription;
    }

    public void setKenBurnsDescription(KenBurnsDescription kenBurnsDescription) {
        this.kenBurnsDescription = kenBurnsDescription;
    }

    /**
     * How an image pans and zooms by itself: curve, fit mode, delay and duration (ms), and
     * either its start and end frames (in pixels, or relative to the image) or an amplitude.
     */
    public static class KenBurnsDescription implements Serializable {
        /**
         * KenBurnsDescription is a static nested class, so it serializes without the image
         * description. Each array holds left, top, right, bottom, and each pair of frames is
         * stored by a single setter call.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Curve and mode are ints passed through unchanged.
         */
        private int kenBurnsCurve;
        private int kenBurnsMode;
        /**
         * Delay and duration are 0 until set.
         */
        private long kenBurnsDelay;
        private long kenBurnsDuration;
        private float kenBurnsAmplitude;
        private int[] startFrame;
        private int[] endFrame;
        private float[] relStartFrame;
        private float[] relEndFrame;

        public int getKenBurnsCurve() {
            return kenBurnsCurve;
        }

        public void setKenBurnsCurve(int kenBurnsCurve) {
            this.kenBurnsCurve = kenBurnsCurve;
        }

        public int getKenBurnsMode() {
            return kenBurnsMode;
        }

        public void setKenBurnsMode(int kenBurnsMode) {
            this.kenBurnsMode = kenBurnsMode;
        }

        public long getKenBurnsDelay() {
            return kenBurnsDelay;
        }

        public void setKenBurnsDelay(long kenBurnsDelay) {
            this.kenBurnsDelay = kenBurnsDelay;
        }

        public long getKenBurnsDuration() {
            return kenBurnsDuration;
        }

        public void setKenBurnsDuration(long kenBurnsDuration) {
            this.kenBurnsDuration = kenBurnsDuration;
        }

        public float getKenBurnsAmplitude() {
            return kenBurnsAmplitude;
        }

        public void setKenBurnsAmplitude(float kenBurnsAmplitude) {
            this.kenBurnsAmplitude = kenBurnsAmplitude;
        }

        // Frames are kept as numbers, as android's Rect and RectF don't serialize.
        public Rect getKenBurnsStartFrame() {
            // Builds a new Rect on each call: a stored {10, 20, 110, 220} gives a Rect of width
            // 100 and height 200. Returns null when no pixel frames were set.
            return startFrame == null ? null : new Rect(startFrame[0], startFrame[1], startFrame[2], startFrame[3]);
        }

        public Rect getKenBurnsEndFrame() {
            return endFrame == null ? null : new Rect(endFrame[0], endFrame[1], endFrame[2], endFrame[3]);
        }

        /**
         * Both arguments must be non-null because their fields are read directly. A null start
         * throws NullPointerException before anything is stored; a null end throws after
         * startFrame has already been replaced.
         */
        public void setKenBurnsFrames(Rect start, Rect end) {
            startFrame = new int[] { start.left, start.top, start.right, start.bottom };
            endFrame = new int[] { end.left, end.top, end.right, end.bottom };
        }

        /**
         * Works like the pixel frames but with floats relative to the image. Pixel frames and
         * relative frames are stored separately, so either, both or neither may be set.
         */
        public RectF getKenBurnsRelStartFrame() {
            return relStartFrame == null ? null : new RectF(relStartFrame[0], relStartFrame[1], relStartFrame[2], relStartFrame[3]);
        }

        public RectF getKenBurnsRelEndFrame() {
            return relEndFrame == null ? null : new RectF(relEndFrame[0], relEndFrame[1], relEndFrame[2], relEndFrame[3]);
        }

        public void setKenBurnsRelFrames(RectF start, RectF end) {
            relStartFrame = new float[] { start.left, start.top, start.right, start.bottom };
            relEndFrame = new float[] { end.left, end.top, end.right, end.bottom };
        }
    }

    /**
     * @return the part of the image to show, relative to it (0..1), or null for all of it.
     */
    public RectF getRelativeContentRect() {
        // Returns a new RectF on each call, so callers may change it freely. A stored {0.25, 0,
        // 0.75, 1} gives the middle half of the width at full height.
        return relativeContentRect == null ? null
                : new RectF(relativeContentRect[0], relativeContentRect[1], relativeContentRect[2], relativeContentRect[3]);
    }

    public void setRelativeContentRect(RectF rect) {
        // Copies the four edges, so later changes to rect do not affect the stored values; rect
        // must not be null.
        relativeContentRect = new float[] { rect.left, rect.top, rect.right, rect.bottom };
    }

    /**
     * @return the full size of a pan-zoom image (its tiles' source), or null.
     */
    public Rect getPZSizeToApply() {
        // Rebuilds the size as a Rect anchored at 0,0: setPZSizeToApply(4000, 3000) gives Rect(0,
        // 0, 4000, 3000), whose width() is 4000 and height() is 3000.
        return pzSizeToApply == null ? null : new Rect(0, 0, pzSizeToApply[0], pzSizeToApply[1]);
    }

    public void setPZSizeToApply(int width, int height) {
        pzSizeToApply = new int[] { width, height };
    }

    /**
     * @return the image file: the file name in the file source's folder.
     */
    public String getFilePath() {
        // If the source's getAbsoluteFilePath returns /data/book and the file name is p1.jpg, this
        // returns /data/book/p1.jpg on Android's "/" separator. With no source it returns the file
        // name alone, which is null if none was set.
        return fileSource == null ? fileName : fileSource.getAbsoluteFilePath() + File.separator + fileName;
    }
}
