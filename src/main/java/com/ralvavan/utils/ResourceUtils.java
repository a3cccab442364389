/*
 * Loads streams, bitmaps and drawables from resources packed beside a given class, found through
 * that class's loader. getDrawable builds on getBitmap, which builds on getInputStream, and the
 * stream is closed as soon as it has been decoded.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

/**
 * Reads files shipped on the class path (not Android resources), by their path inside it.
 */
public class ResourceUtils {

    /**
     * @return the stream, or null when the class loader of clazz has no such resource
     */
    public static InputStream getInputStream(Context context, Class<?> clazz, String path) {
        // ClassLoader paths are taken from the root of the class path, so they are written without
        // a leading slash.
        return clazz.getClassLoader().getResourceAsStream(path);
    }

    public static Bitmap getBitmap(Context context, Class<?> clazz, String path) {
        InputStream is = getInputStream(context, clazz, path);
        if (is == null) {
            return null;
        }
        try {
            // decodeStream gives null for data that is not an image. The finally block closes the
            // stream either way.
            return BitmapFactory.decodeStream(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * @param scale size factor of the image; 0 or less keeps its own size
     */
    public static Drawable getDrawable(Context context, Class<?> clazz, String path, float scale) {
        Bitmap bitmap = getBitmap(context, clazz, path);
        if (bitmap == null) {
            return null;
        }
        if (scale > 0f) {
            // The 1-pixel floor keeps very small scales from asking for a zero size, which
            // createScaledBitmap rejects. For example, scale 0.5 on 101x50 gives 50x25.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        // Passing the resources makes the drawable take the display's density.
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
