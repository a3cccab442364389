/*
 * Custom view that draws one page bitmap through a matrix, mapping page pixels to view pixels. In
 * guided mode the matrix fits the current shot or scene rectangle, worked out from fractional
 * frames, into the view, and a dark mask covers the rest. In free mode the matrix comes from
 * freeZoom and the offsets freeX and freeY, which drag and pinch gestures change. next() and
 * previous() step through shots, scenes and pages in order; the page bitmap is decoded lazily in
 * onDraw and recycled whenever the page changes or the view is suspended or recycled.
 */
package com.ralvavan.playerscreen.screenview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ralvavan.comics.ComicInfo;
import com.ralvavan.comics.ComicPage;
import com.ralvavan.comics.DevicePage;
import com.ralvavan.comics.PageList;
import com.ralvavan.comics.SceneInfo;
import com.ralvavan.comics.ShotInfo;

import java.io.File;

/**
 * Shows a comic's pages as the "Screen" device lays them out. In guided navigation the view frames
 * one scene, or one shot of it, at a time: a tap on the right goes on, a tap on the left goes back,
 * across scenes and pages. A double tap switches to free navigation over the whole page (drag and
 * pinch), and back. A long press asks the listener for the pages.
 */
public class AFPlayerView extends View {

    /** Type of the device whose layout the screen player reads, as ReaderFactory chose it. */
    public static final String DEVICE = "Screen";

    public interface ViewerPageListener {
        public void onPositionChanged(String pageID, String sceneID);
    }

    /**
     * Longest side, in pixels, that a decoded page bitmap may have; larger images are subsampled
     * by powers of two.
     */
    private static final int MAX_BITMAP_SIDE = 2048;

    private ComicInfo comic;
    private String directory;
    private PageList pages;
    private DevicePage page;
    /**
     * Index into the current page's scenes; it is 0 on a page with no scenes, where currentScene()
     * returns null.
     */
    private int sceneIndex;
    /** Shot framed in the current scene; -1 for the whole scene. */
    private int shotIndex = -1;
    private Bitmap pageBitmap;
    private boolean suspended;
    /**
     * Set by setComic and cleared by recycle; onDraw draws nothing while it is false.
     */
    private boolean loaded;

    private boolean displayMask = true;
    private boolean trackballActivated;

    private boolean freeNavigation;
    /** Where the view's corner lies on the scaled page, in view pixels. */
    private float freeX, freeY;
    /** View pixels per page pixel. */
    private float freeZoom = 1f;

    private ViewerPageListener listener;
    private GestureDetector gestures;
    private ScaleGestureDetector scaler;
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint maskPaint = new Paint();

    public AFPlayerView(Context context) {
        super(context);
        // Black with a high alpha value, so the page outside the framed area shows only faintly.
        maskPaint.setColor(0xE0000000);
        gestures = new GestureDetector(context, new GestureListener());
        scaler = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setOnViewerPageListener(ViewerPageListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the comic from the given folder, at the page and scene given (the first ones when
     * null or unknown).
     */
    public void setComic(ComicInfo comic, String directory, String pageId, String sceneId) {
        this.comic = comic;
        this.directory = directory;
        // Null when the comic has no Screen layout; every positioning call then does nothing and
        // the view stays black.
        this.pages = comic.getDevice(DEVICE);
        loaded = true;
        setPositionInComic(pageId, sceneId);
    }

    /**
     * Goes to the scene of the page, in guided navigation.
     */
    public void setPositionInComic(String pageId, String sceneId) {
        if (pages == null) {
            return;
        }
        // An unknown or null page id falls back to the first page.
        DevicePage target = pageId == null ? null : pages.findPageByName(pageId);
        if (target == null) {
            target = pages.getFirstPage();
        }
        int index = 0;
        if (target != null) {
            // A missing or null sceneId matches nothing, so reading starts at scene 0; if ids
            // repeat, the last match wins.
            for (int i = 0; i < target.getScenes().size(); i++) {
                if (target.getScenes().get(i).getId().equals(sceneId)) {
                    index = i;
                }
            }
        }
        // Positioning always returns to guided mode and lifts a suspension, so the page is drawn
        // again.
        freeNavigation = false;
        suspended = false;
        showScene(target, index, false);
    }

    /** Reloads the page's image and draws again. */
    public void refreshPage() {
        // Clearing the bitmap makes the next onDraw decode the page again from its file.
        releaseBitmap();
        invalidate();
    }

    public String getCurrentPageID() {
        return page == null ? null : page.getPageId();
    }

    public String getCurrentSceneID() {
        SceneInfo scene = currentScene();
        return scene == null ? null : scene.getId();
    }

    public float getXInFreeNavigation() {
        return freeX;
    }

    public float getYInFreeNavigation() {
        return freeY;
    }

    public float getZoomInFreeNavigation() {
        return freeZoom;
    }

    public boolean isFreeNavigation() {
        return freeNavigation;
    }

    /** Whether a comic is loaded and shown. */
    public boolean isComicChanged() {
        return loaded;
    }

    /** Frees the page's image for good. */
    public void recycle() {
        releaseBitmap();
        loaded = false;
    }

    /** Frees the page's image while something else is shown; a new position shows it again. */
    public void suspendDisplay() {
        releaseBitmap();
        suspended = true;
    }

    /** Frees the page's image, read again when the view is next drawn. */
    public void beginComicLoad() {
        releaseBitmap();
    }

    public void setDisplayMask(boolean displayMask) {
        this.displayMask = displayMask;
    }

    /** The keypad (D-pad or trackball) moves through the scenes. */
    public void setTrackballActivate(boolean activated) {
        trackballActivated = activated;
        setFocusable(activated);
        setFocusableInTouchMode(activated);
        if (activated) {
            requestFocus();
        }
    }

    private SceneInfo currentScene() {
        // The bounds check also covers pages with no scenes, where index 0 equals the size 0.
        if (page == null || sceneIndex >= page.getScenes().size()) {
            return null;
        }
        return page.getScenes().get(sceneIndex);
    }

    /**
     * @param lastShot on the scene's last shot rather than its first
     */
    private void showScene(DevicePage target, int index, boolean lastShot) {
        // The bitmap is freed only when the page changes, so moving between scenes of one page
        // reuses it.
        if (target != page) {
            releaseBitmap();
        }
        page = target;
        sceneIndex = index;
        SceneInfo scene = currentScene();
        int shots = scene == null ? 0 : scene.getShots().size();
        // For example, a scene with 3 shots starts at shot 0, or at shot 2 when entered backwards;
        // a scene with no shots gets -1 and is framed whole.
        shotIndex = shots == 0 ? -1 : (lastShot ? shots - 1 : 0);
        invalidate();
    }

    private void next() {
        SceneInfo scene = currentScene();
        // Moves to the next shot, then the next scene, then the first scene of the next page; at
        // the last shot of the last page nothing changes.
        if (scene != null && shotIndex < scene.getShots().size() - 1) {
            shotIndex++;
            invalidate();
        } else if (page != null && sceneIndex < page.getScenes().size() - 1) {
            showScene(page, sceneIndex + 1, false);
        } else if (page != null && pages.getNextPage(page.getPageId()) != null) {
            showScene(pages.getNextPage(page.getPageId()), 0, false);
        }
    }

    private void previous() {
        // Mirrors next(), but lands on the last shot of the previous scene, or on the last scene
        // of the previous page; Math.max gives 0 on a page with no scenes.
        if (shotIndex > 0) {
            shotIndex--;
            invalidate();
        } else if (sceneIndex > 0) {
            showScene(page, sceneIndex - 1, true);
        } else if (page != null && pages.getPreviousPage(page.getPageId()) != null) {
            DevicePage previousPage = pages.getPreviousPage(page.getPageId());
            showScene(previousPage, Math.max(0, previousPage.getScenes().size() - 1), true);
        }
    }

    private float pageWidth() {
        // The layout's page size wins; only when it is missing does the size fall back to the
        // decoded bitmap, which must then be loaded.
        return page.getWidth() > 0 ? page.getWidth() : pageBitmap.getWidth();
    }

    private float pageHeight() {
        return page.getHeight() > 0 ? page.getHeight() : pageBitmap.getHeight();
    }

    /** What guided navigation frames, in page pixels: the shot, else the scene, else the page. */
    private RectF target() {
        float w = pageWidth();
        float h = pageHeight();
        SceneInfo scene = currentScene();
        if (scene == null) {
            return new RectF(0, 0, w, h);
        }
        // Scene frames are fractions of the page, and shot frames are fractions of their scene.
        // For example, on a 1000×1500 page a scene frame of (0.1, 0.2, 0.5, 0.6) gives (100, 300,
        // 500, 900), and a shot frame of (0.5, 0, 1, 0.5) inside it gives (300, 300, 500, 600).
        RectF f = scene.getFrame();
        RectF r = new RectF(f.left * w, f.top * h, f.right * w, f.bottom * h);
        if (shotIndex >= 0) {
            RectF s = scene.getShots().get(shotIndex).getFrame();
            r = new RectF(r.left + s.left * r.width(), r.top + s.top * r.height(),
                    r.left + s.right * r.width(), r.top + s.bottom * r.height());
        }
        return r;
    }

    /** Page pixels to view pixels, for the current navigation. */
    private Matrix pageToView() {
        Matrix m = new Matrix();
        if (freeNavigation) {
            // Free mode scales the page first and then shifts it by offsets that are already in
            // view pixels.
            m.setScale(freeZoom, freeZoom);
            m.postTranslate(-freeX, -freeY);
        } else {
            RectF r = target();
            // The target is centred and scaled to fit the smaller ratio. For example, a 400×600
            // target in a 1080×1920 view uses min(2.7, 3.2) = 2.7, which leaves bars above and
            // below.
            float scale = Math.min(getWidth() / r.width(), getHeight() / r.height());
            m.setTranslate(-r.centerX(), -r.centerY());
            m.postScale(scale, scale);
            m.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return m;
    }

    private void loadBitmap() {
        ComicPage comicPage = comic.getPage(page.getPageId());
        if (comicPage == null) {
            return;
        }
        String path = new File(directory, comicPage.getFileName()).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // For example, a 5000×3000 image goes to sample 2 (2500 is still too big) and then 4 (1250
        // fits), giving a 1250×750 bitmap.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_BITMAP_SIDE) {
            options.inSampleSize *= 2;
        }
        // Null when the file can't be decoded; onDraw then draws only black and tries again on the
        // next draw.
        pageBitmap = BitmapFactory.decodeFile(path, options);
    }

    private void releaseBitmap() {
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        // Nothing but black is drawn with no page, while suspended, or after recycle.
        if (page == null || suspended || !loaded) {
            return;
        }
        if (pageBitmap == null) {
            loadBitmap();
            if (pageBitmap == null) {
                return;
            }
        }
        Matrix m = new Matrix();
        // Stretches the possibly subsampled bitmap back to page pixels before the view mapping;
        // for example, a 1250-pixel-wide bitmap of a 5000-pixel page is scaled by 4.
        m.setScale(pageWidth() / pageBitmap.getWidth(), pageHeight() / pageBitmap.getHeight());
        m.postConcat(pageToView());
        canvas.drawBitmap(pageBitmap, m, bitmapPaint);

        // Four rectangles cover the view outside the framed area: the bands above and below span
        // the full width, and the side bands fill only the height between them.
        if (displayMask && !freeNavigation) {
            RectF r = target();
            pageToView().mapRect(r);
            canvas.drawRect(0, 0, getWidth(), r.top, maskPaint);
            canvas.drawRect(0, r.bottom, getWidth(), getHeight(), maskPaint);
            canvas.drawRect(0, r.top, r.left, r.bottom, maskPaint);
            canvas.drawRect(r.right, r.top, getWidth(), r.bottom, maskPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys move through the story only when the keypad setting is on; the centre key reports
        // the position, as a long press does.
        if (trackballActivated) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                next();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                previous();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && listener != null) {
                listener.onPositionChanged(getCurrentPageID(), getCurrentSceneID());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Switches between guided and free navigation, keeping what is on screen in place.
     */
    private void toggleFreeNavigation() {
        if (!freeNavigation && page != null) {
            float[] values = new float[9];
            // Copies the scale and shift of the guided matrix into the free values, so free mode
            // starts at exactly the view guided mode was showing. The shift is negated because
            // pageToView subtracts freeX and freeY. Going back simply recomputes the guided frame
            // from the target.
            pageToView().getValues(values);
            freeZoom = values[Matrix.MSCALE_X];
            freeX = -values[Matrix.MTRANS_X];
            freeY = -values[Matrix.MTRANS_Y];
            freeNavigation = true;
        } else {
            freeNavigation = false;
        }
        invalidate();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets the detector go on to report taps, scrolls and
            // long presses.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Waits until a double tap is ruled out, so a double tap never also turns the page; in
            // free mode single taps do nothing.
            if (!freeNavigation) {
                if (e.getX() > getWidth() / 2f) {
                    next();
                } else {
                    previous();
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            toggleFreeNavigation();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (freeNavigation) {
                // The scroll distance is the previous position minus the current one, so adding it
                // makes the page follow the finger.
                freeX += distanceX;
                freeY += distanceY;
                invalidate();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                listener.onPositionChanged(getCurrentPageID(), getCurrentSceneID());
            }
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (freeNavigation) {
                float factor = detector.getScaleFactor();
                freeZoom *= factor;
                // Zooms about the pinch centre while keeping the page point under it fixed. For
                // example, with freeX 0, focus 100 and factor 2, freeX becomes (0+100)×2−100 =
                // 100, and the page point 100/zoom is still under the focus.
                freeX = (freeX + detector.getFocusX()) * factor - detector.getFocusX();
                freeY = (freeY + detector.getFocusY()) * factor - detector.getFocusY();
                invalidate();
            }
            return true;
        }
    }
}
