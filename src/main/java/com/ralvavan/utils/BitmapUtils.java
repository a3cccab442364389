/*
 * Static helpers for decoding bitmaps at a reduced size, adding a blurred shadow margin, scaling
 * with recycling, and loading an image from a file or an asset. The getOptimizedBitmap overloads
 * all get their subsample factor from getSampleSize. That method reads only the image bounds from
 * the file at path, so the full pixels are decoded once, already shrunk. The other helpers are
 * independent and keep no state.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding and drawing helpers.
 */
public class BitmapUtils {

    public static Bitmap getOptimizedBitmap(String path, int maxSize) throws IOException {
        return getOptimizedBitmap(path, maxSize, new BitmapFactory.Options());
    }

    /**
     * Decodes the file subsampled by the smallest power of two that brings its larger side to
     * maxSize or less.
     */
    public static Bitmap getOptimizedBitmap(String path, int maxSize, BitmapFactory.Options options) throws IOException {
        if (!new File(path).exists()) {
            throw new IOException("No file " + path);
        }
        // The caller's options object is changed here: its inSampleSize and inJustDecodeBounds are
        // overwritten, while its other fields, such as a preferred config, still apply to the
        // decode.
        options.inSampleSize = getSampleSize(path, maxSize);
        // This is reset in case the caller passed options left in bounds-only mode; otherwise
        // decodeFile would return no pixels.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getOptimizedBitmap(String path, InputStream is, int maxSize) throws IOException {
        return getOptimizedBitmap(path, is, maxSize, new BitmapFactory.Options());
    }

    /**
     * As getOptimizedBitmap(path, maxSize, options), the pixels being read from is; the size is
     * read from the file at path.
     */
    public static Bitmap getOptimizedBitmap(String path, InputStream is, int maxSize, BitmapFactory.Options options) throws IOException {
        // The stream is never used for sizing, so path must name the same image. If path can't be
        // read, the factor falls back to 1 and the stream is decoded at full size.
        options.inSampleSize = getSampleSize(path, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * A bounds-only decode gives the size without allocating pixels. The factor doubles until the
     * larger side fits. For example, 3000x2000 with maxSize 1000 gives 3000, then 1500, then 750,
     * which returns 4 (about 750x500). A maxSize of 0 or less, or a size that can't be read
     * (outWidth and outHeight stay at or below 0), returns 1.
     */
    private static int getSampleSize(String path, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int larger = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        while (maxSize > 0 && larger / sampleSize > maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static long getAllocationByteCount(Bitmap bitmap) {
        // A null bitmap counts as 0 bytes, so callers can add up sizes of possibly missing images.
        return bitmap == null ? 0L : bitmap.getAllocationByteCount();
    }

    /**
     * @return a copy of bitmap with margins of the given sizes around it, holding a blurred
     *         shadow of the given colour
     */
    public static Bitmap addAllAroundShadow(Bitmap bitmap, Rect margins, int color) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + margins.left + margins.right,
            bitmap.getHeight() + margins.top + margins.bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(color);
        // The blur radius is the smallest margin, so the blur fits on every side, and it is never
        // below 1. For example, margins 4, 4, 8, 8 give radius 4, and all-zero margins give 1.
        int radius = Math.max(1, Math.min(Math.min(margins.left, margins.right), Math.min(margins.top, margins.bottom)));
        shadow.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        // The shadow is an opaque rectangle the size of the bitmap, blurred outward into the
        // margins. It is drawn first so the bitmap covers its middle.
        canvas.drawRect(margins.left, margins.top, margins.left + bitmap.getWidth(), margins.top + bitmap.getHeight(), shadow);
        canvas.drawBitmap(bitmap, margins.left, margins.top, null);
        return result;
    }

    /**
     * Scales the bitmap and recycles the original when a new one was made.
     */
    public static Bitmap createScaledBitmapNRecycle(Bitmap bitmap, int width, int height, boolean filter) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        // createScaledBitmap can hand back the same object when the size doesn't change, and
        // recycling it then would destroy the returned bitmap. In every other case the caller must
        // not use the original bitmap again.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Decodes the file at path, or else the asset of that name. The bytes are decoded as stored.
     *
     * @return the bitmap, or null
     */
    public static Bitmap decodeDecryptBitmapFromFileOrAsset(Context context, String path) {
        if (path == null) {
            return null;
        }
        // A real file takes precedence over an asset with the same name. decodeFile returns null
        // when the file can't be decoded.
        if (new File(path).exists()) {
            return BitmapFactory.decodeFile(path);
        }
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            // A missing asset gives null rather than an exception. closeQuietly below accepts the
            // null stream left when open failed.
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
