package com.ralvavan.dp.reader.layoutelements.image.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

/**
 * An ImageTile represents a region of a source bitmap. It provides an abstract
 * layer to manages its display and load states.
 */
public class ImageTile {

    public static int PRIORITY_LOW = 0;
    public static int PRIORITY_HIGH = 1;

    protected Bitmap bitmap;
    protected boolean visible;
    protected boolean cancelled;
    private TiledImageView owner;
    protected float scale = 1;
    protected String path = null;
    protected boolean decoded = false;
    protected int priority = PRIORITY_HIGH;
    protected Rect bounds = new Rect();
    protected Rect lastBounds = new Rect();

    /**
     * Constructs an ImageTile which will be displayed by a TiledImageView.
     */
    public ImageTile(TiledImageView owner, String path, float scale) {
        init(owner, path, scale);
    }

    public void init(TiledImageView owner, String path, float scale) {
        this.path = path;
        this.owner = owner;
        this.scale = scale;
        this.visible = false;
    }

    /**
     * Requests that the ImageTile decode its bitmap and prepare for drawing.
     */
    public boolean requestLoad() {
        boolean queued = false;
        // A cancelled tile is never queued. Becoming visible clears the flag again.
        if (cancelled == false) {
            queued = TileLoader.getInstance().enqueue(this);
            if (queued) {
                decoded = false;
            }
        }
        return queued;
    }

    /**
     * Cancels loading for this tile and recycles the loaded tile. If the tile
     * is currently being loaded it cannot be cancelled, in which case cancel()
     * will return false.
     */
    public boolean cancel() {
        // If the tile is being decoded right now it cannot be removed, so this returns false, but
        // the cancelled flag still makes onLoadComplete recycle it.
        cancelled = true;
        if (TileLoader.getInstance().isQueued(this)) {
            decoded = false;
            return TileLoader.getInstance().removeQueued(this);
        }
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean decodeBitmap() throws Exception {
        try {
            bitmap = BitmapFactory.decodeFile(path);
        } catch (Throwable exc) {
            Log.e("imgTiles", exc.toString());
            // Decode failures, including out of memory, cancel the tile and are rethrown as an
            // Exception for the loader to log.
            cancel();
            throw new Exception("bitmap exception : Couldn't render tile ");
        }
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Notification that the bitmap for this tile is ready.
     *
     * @param last true if this is the last tile in the queue
     */
    public void onLoadComplete(boolean last) {
        // A tile cancelled during decoding drops its bitmap instead of being shown.
        if (isCancelled()) {
            decoded = false;
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } else {
            setDecoded(true);

            if (owner != null) {
                owner.onTileReady(this);
                // postInvalidate is used because this runs on a loader thread.
                owner.postInvalidate();
            }
        }
    }

    /**
     * Draws the tile if the rect is visible.
     *
     * @param c the Canvas to render to
     * @param p a Paint, may be null
     * @return true if further animation is required, else false
     */
    public boolean draw(Canvas c, Rect b, boolean visible, Paint p) {

        if (isReady() == false && visible) {
            requestLoad();
        } else if (isReady()) {
            try {
                c.drawBitmap(bitmap, null, b, p);
            } catch (Exception exc) {
                Log.e("TileView", "drawBitmap error  : " + exc.toString());
                exc.printStackTrace();
            }
        }
        // Always false: redraws after loading come from onLoadComplete, not from draw.
        return false;
    }

    /**
     * Recycles the loaded bitmap, frees any native memory.
     */
    public void recycle() {
        decoded = false;
        // The bitmap is recycled only when the cancel succeeded, so a tile still being decoded
        // keeps its bitmap here.
        if (cancel() && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public int getPriority() {
        return priority;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visibility) {
        // Visibility and cancellation are tied: hiding a tile cancels it, and showing it allows
        // loading again.
        if (visibility) {
            cancelled = false;
        } else {
            cancelled = true;
        }
        this.visible = visibility;
    }

    public void setDecoded(boolean decoded) {
        this.decoded = decoded;
    }

    public float getScale() {
        return scale;
    }

    public boolean isReady() {
        return decoded && bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Sets the tile's bounds.
     */
    public void setBounds(Rect bounds) {
        this.bounds.set(bounds);
        this.lastBounds.set(bounds);
    }
}
