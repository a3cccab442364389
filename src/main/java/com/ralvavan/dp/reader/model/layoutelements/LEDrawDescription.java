/*
 * Describes a drawing element. The constructor fixes the colour channel, the shake-to-erase flag
 * and the tool (decoded from a raw int), and passes persistence to the inherited setter. The
 * default colour, brush and overlays are added afterwards through setters and addOverlay. Brush
 * and Overlay are inner classes, so each is built from an existing description, as in draw.new
 * Brush(), and stays tied to it.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A drawing area: its tool and brush, its colour (changed by the picks of its colour channel),
 * the overlays to colour in, and whether shaking the device erases it.
 */
public class LEDrawDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * The channel, the shake flag and the tool have no setters, so they keep the values given to
     * the constructor.
     */
    private int colorChannel;
    private boolean eraseWhenShaked;
    private Tool tool;
    /**
     * The constructor does not set the default colour, so it stays 0 until setDefaultColor runs.
     */
    private int defaultColor;
    /**
     * Null until setBrush is called.
     */
    private Brush brush;
    private List<Overlay> overlays = new ArrayList<Overlay>();

    /**
     * @param toolRawValue the tool's raw value (see Tool)
     */
    public LEDrawDescription(int colorChannel, boolean eraseWhenShaked, boolean persistent, int toolRawValue) {
        this.colorChannel = colorChannel;
        this.eraseWhenShaked = eraseWhenShaked;
        // An unknown raw value becomes BRUSH without any error: 2 gives FILL, 5 gives BRUSH.
        this.tool = Tool.fromRawValue(toolRawValue);
        setPersistent(persistent);
    }

    public int getColorChannel() {
        return colorChannel;
    }

    public boolean eraseWhenShaked() {
        return eraseWhenShaked;
    }

    public Tool getTool() {
        return tool;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public Brush getBrush() {
        return brush;
    }

    public void setBrush(Brush brush) {
        this.brush = brush;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size-1, such as index 2 when there
     * are two overlays.
     */
    public Overlay getOverlay(int index) {
        return overlays.get(index);
    }

    /**
     * Appends without checking for null or duplicate ids, so getOverlay(i) returns the i-th
     * overlay added.
     */
    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    public enum Tool {
        /**
         * These raw values are the ints the constructor receives, and fromRawValue maps them back,
         * so renumbering a constant changes how stored raw values decode.
         */
        BRUSH(0), ERASER(1), FILL(2);

        private final int rawValue;

        Tool(int rawValue) {
            this.rawValue = rawValue;
        }

        public int getRawValue() {
            return rawValue;
        }

        /**
         * @return the tool of that raw value; an unknown value is the brush.
         */
        public static Tool fromRawValue(int rawValue) {
            // Scans the constants in declaration order; the raw values are distinct, so at most
            // one matches.
            for (Tool tool : values()) {
                if (tool.rawValue == rawValue) {
                    return tool;
                }
            }
            // The fallback for any value outside 0..2 (for example -1 gives BRUSH), so the tool is
            // never null.
            return BRUSH;
        }
    }

    /**
     * A brush: its stamp image, size (px), opacity (0..1), angle (degrees), the random spread of
     * size, opacity, angle and position, the step between stamps (px), whether its angle follows
     * the stroke, and whether strokes stay in the tapped region of the overlay (assisted).
     */
    public class Brush implements Serializable {
        /**
         * A Brush holds a reference to its LEDrawDescription, and serializing a brush writes that
         * description too. Every field starts at its Java default (0, 0f, false or null) until it
         * is set.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The setters store values exactly as given; nothing here clamps the opacity or rejects a
         * step or size of 0.
         */
        private FileSource image;
        private int size;
        private float opacity;
        private int angle;
        private int angleScatter;
        private int sizeScatter;
        private int opacityScatter;
        private int scatteringRadius;
        private int step;
        private boolean angleTracked;
        private boolean assisted;

        public FileSource getImage() {
            return image;
        }

        public void setImage(FileSource image) {
            this.image = image;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public float getOpacity() {
            return opacity;
        }

        public void setOpacity(float opacity) {
            this.opacity = opacity;
        }

        public int getAngle() {
            return angle;
        }

        public void setAngle(int angle) {
            this.angle = angle;
        }

        public int getAngleScatter() {
            return angleScatter;
        }

        public void setAngleScatter(int angleScatter) {
            this.angleScatter = angleScatter;
        }

        public int getSizeScatter() {
            return sizeScatter;
        }

        public void setSizeScatter(int sizeScatter) {
            this.sizeScatter = sizeScatter;
        }

        public int getOpacityScatter() {
            return opacityScatter;
        }

        public void setOpacityScatter(int opacityScatter) {
            this.opacityScatter = opacityScatter;
        }

        public int getScatteringRadius() {
            return scatteringRadius;
        }

        public void setScatteringRadius(int scatteringRadius) {
            this.scatteringRadius = scatteringRadius;
        }

        public int getStep() {
            return step;
        }

        public void setStep(int step) {
            this.step = step;
        }

        public boolean isAngleTracked() {
            return angleTracked;
        }

        public void setAngleTracked(boolean angleTracked) {
            this.angleTracked = angleTracked;
        }

        public boolean isAssisted() {
            return assisted;
        }

        public void setAssisted(boolean assisted) {
            this.assisted = assisted;
        }
    }

    /**
     * A picture to colour in, drawn over the drawing; its transparent parts (alpha under the
     * tolerance) are where colour goes. The default image is shown before anything is drawn.
     */
    public class Overlay implements Serializable {
        /**
         * The id and alpha tolerance are fixed by the constructor and have no setters. Both images
         * stay null until they are set. Like Brush, an Overlay is built from its drawing
         * description and keeps a reference to it.
         */
        private static final long serialVersionUID = 1L;

        private String id;
        /**
         * Stored as given, with no range check.
         */
        private int alphaTolerance;
        private FileSource image;
        private FileSource defaultImage;

        public Overlay(String id, int alphaTolerance) {
            this.id = id;
            this.alphaTolerance = alphaTolerance;
        }

        public String getId() {
            return id;
        }

        public int getAlphaTolerance() {
            return alphaTolerance;
        }

        public FileSource getImage() {
            return image;
        }

        public void setImage(FileSource image) {
            this.image = image;
        }

        public FileSource getDefaultImage() {
            return defaultImage;
        }

        public void setDefaultImage(FileSource defaultImage) {
            this.defaultImage = defaultImage;
        }
    }
}
