/*
 * Lets the user choose crops of a picture at up to two aspect ratios, and saves them. setImageUri
 * decodes the picture at a bounded size, and setImageBitmap recentres the frames on it. onDraw
 * outlines each frame through the image matrix. onTouchEvent drags the shared centre and treats an
 * up with no movement beyond the touch slop as a tap, which saves. The file paths and the listener
 * must be set before that tap, or the crop is skipped and nobody is told.
 */
package com.ralvavan.dp.reader.layoutelements.cameracapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a picture with two frames over it, one at the element's portrait ratio and one at its
 * landscape ratio (width / height; a ratio of 0 has no frame). Each frame is the largest of its
 * ratio that fits the picture, around a centre the user drags. A tap crops the picture to each
 * frame and writes it as a JPEG to that frame's file (vertical and horizontal file paths), then
 * tells the listener.
 */
public class ClippingImageView extends ImageView {

    /**
     * Canceled is reported when a write fails. Saved is reported with the vertical path if it is
     * set, otherwise the horizontal path.
     */
    public interface OnClippingImageViewListener {
        public void onClippingCanceled();

        public void onClippingSaved(String filePath);
    }

    /** Pictures are decoded no larger than this on their longest side. */
    private static final int MAX_SIZE = 2048;

    /**
     * Width divided by height. A value of zero or less means that frame is neither drawn nor
     * saved.
     */
    private float vRatio;
    private float hRatio;
    private String vFilePath;
    private String hFilePath;
    private OnClippingImageViewListener listener;

    private Bitmap bitmap;
    /** The frames' centre, in picture pixels. */
    private float centerX, centerY;
    /**
     * The down point is used to measure against the touch slop. The last point gives the step of
     * each move.
     */
    private float downX, downY, lastX, lastY;
    /**
     * Set once the finger leaves the slop, and it stays set until the next down.
     */
    private boolean moved;
    private int touchSlop;

    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF frameRect = new RectF();

    public ClippingImageView(Context context, float vRatio, float hRatio) {
        super(context);
        this.vRatio = vRatio;
        this.hRatio = hRatio;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        // The stroke width is 3 pixels, not dips, so the line looks thinner on dense screens.
        framePaint.setStrokeWidth(3);
    }

    public void setVFilePath(String vFilePath) {
        this.vFilePath = vFilePath;
    }

    public void setHFilePath(String hFilePath) {
        this.hFilePath = hFilePath;
    }

    public void setOnClippingImageViewListener(OnClippingImageViewListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the picture at the uri (a file, or a gallery item); a picture that cannot be read
     * clears the view.
     */
    public void setImageUri(Uri uri) {
        Bitmap decoded = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the picture's size, so no memory is used for its pixels.
            options.inJustDecodeBounds = true;
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size until the longest side fits. For example, a 5000 x 3000
            // picture tries 1 (5000), then 2 (2500), then 4 (1250), and is decoded at about 1250 x
            // 750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            in = getContext().getContentResolver().openInputStream(uri);
            decoded = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            Log.d("ClippingImageView", "Unable to read picture " + uri, e);
        }
        setImageBitmap(decoded);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        // A new picture moves the centre back to its middle. A null picture keeps the old centre,
        // but drawing, touching and cropping all check for a null bitmap first.
        if (bm != null) {
            centerX = bm.getWidth() / 2f;
            centerY = bm.getHeight() / 2f;
        }
        super.setImageBitmap(bm);
    }

    /**
     * The largest rect of the given ratio that fits the picture, around the centre, in picture
     * pixels.
     */
    private Rect getClipRect(float ratio) {
        // The bitmap must not be null and ratio must be above zero. For example, with a 1200 x 800
        // picture and a ratio of 0.75: 1.5 is greater than 0.75, so the crop is 600 x 800. With
        // the centre at x 600, it runs from 300 to 900.
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int clipWidth, clipHeight;
        if ((float) width / height > ratio) {
            clipHeight = height;
            clipWidth = Math.round(height * ratio);
        } else {
            clipWidth = width;
            clipHeight = Math.round(width / ratio);
        }
        // The crop is clamped so it stays inside the picture. A centre at 0 gives left 0, not a
        // negative value.
        int left = Math.round(Math.max(0, Math.min(width - clipWidth, centerX - clipWidth / 2f)));
        int top = Math.round(Math.max(0, Math.min(height - clipHeight, centerY - clipHeight / 2f)));
        return new Rect(left, top, left + clipWidth, top + clipHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        for (float ratio : new float[] { vRatio, hRatio }) {
            if (ratio > 0) {
                frameRect.set(getClipRect(ratio));
                // The image matrix maps picture pixels into the drawable's space. ImageView draws
                // that space inside the padding, which is why the rect is offset by it.
                getImageMatrix().mapRect(frameRect);
                frameRect.offset(getPaddingLeft(), getPaddingTop());
                canvas.drawRect(frameRect, framePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            // With no picture the touch is not consumed, so it passes on to the views behind.
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = event.getX();
            downY = lastY = event.getY();
            moved = false;
            // Returning true on down is what makes the move and up events of this gesture arrive
            // here.
            return true;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                moved = true;
            }
            // view pixels to picture pixels
            float[] values = new float[9];
            getImageMatrix().getValues(values);
            // values[0] and values[4] are the x and y scales of the matrix. For example, at a
            // scale of 0.5 a drag of 10 view pixels moves the centre 20 picture pixels. The centre
            // is clamped to the picture, and getClipRect then keeps the frame inside it.
            centerX = Math.max(0, Math.min(bitmap.getWidth(), centerX + (event.getX() - lastX) / values[0]));
            centerY = Math.max(0, Math.min(bitmap.getHeight(), centerY + (event.getY() - lastY) / values[4]));
            lastX = event.getX();
            lastY = event.getY();
            invalidate();
            return true;
        case MotionEvent.ACTION_UP:
            // A small drag within the slop still moves the centre, but it also counts as a tap and
            // saves.
            if (!moved) {
                saveClippings();
            }
            return true;
        default:
            return true;
        }
    }

    /**
     * Writes each frame's crop to its file; a failed write cancels.
     */
    private void saveClippings() {
        try {
            // The vertical crop is written first. If it fails, the horizontal crop is not tried.
            // If only the horizontal write fails, the vertical file is already written, yet the
            // listener is told canceled.
            saveClipping(vRatio, vFilePath);
            saveClipping(hRatio, hFilePath);
        } catch (IOException e) {
            Log.d("ClippingImageView", "Unable to save clipping", e);
            if (listener != null) {
                listener.onClippingCanceled();
            }
            return;
        }
        if (listener != null) {
            // This may pass null when both paths are unset, even though nothing was written.
            listener.onClippingSaved(vFilePath != null ? vFilePath : hFilePath);
        }
    }

    private void saveClipping(float ratio, String path) throws IOException {
        // A frame with no ratio or no path is skipped without reporting any error.
        if (ratio <= 0 || path == null) {
            return;
        }
        Rect clip = getClipRect(ratio);
        // createBitmap can return the source bitmap itself when the crop covers all of it.
        Bitmap clipped = Bitmap.createBitmap(bitmap, clip.left, clip.top, clip.width(), clip.height());
        OutputStream out = new FileOutputStream(path);
        try {
            // Compressed as JPEG at quality 90.
            clipped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            // The stream is closed even if compress throws.
            out.close();
        }
        // Recycling the shown bitmap would break the view, so only a separate copy is recycled.
        if (clipped != bitmap) {
            clipped.recycle();
        }
    }
}
