/*
 * Base drawable for the comparator layers. It copies its bounds and draws the whole bitmap scaled
 * into them, inside a clip that a subclass works out from the level. Every level change redraws
 * it. Alpha and the colour filter go through its paint.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * One image of the comparator: the bitmap at its own pixel size, drawn only inside the clip a
 * subclass sets from the drawable level (0 to 10000, the cursor position). A level change redraws
 * it.
 */
public abstract class ComparatorBitmapLayer extends Drawable {

    /** The drawable's bounds, the bitmap's own size when shown by an ImageView. */
    protected Rect bounds = new Rect();

    /**
     * The layer draws this bitmap but never recycles it.
     */
    private Bitmap bitmap;
    /**
     * Bitmap filtering smooths the bitmap when it is scaled to the bounds.
     */
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ComparatorBitmapLayer(Resources res, Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Restricts the canvas to the part of the bitmap this layer shows at the current level.
     */
    protected abstract void clipCanvas(Canvas canvas);

    @Override
    public void draw(Canvas canvas) {
        // Drawing a recycled bitmap would throw, so the layer draws nothing once the bitmap has
        // been released.
        if (bitmap.isRecycled()) {
            return;
        }
        // save and restore keep the subclass's clip from reaching later drawing on the same
        // canvas.
        canvas.save();
        clipCanvas(canvas);
        // A null source rect takes the whole bitmap and scales it into bounds.
        canvas.drawBitmap(bitmap, null, bounds, paint);
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect newBounds) {
        // The bounds are copied, not kept by reference, so clipCanvas reads the latest ones.
        bounds.set(newBounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells Drawable that the level changed how this layer looks.
        invalidateSelf();
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap's pixel size, which is what a view uses to lay the
        // layer out.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the clipped-out part is left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
