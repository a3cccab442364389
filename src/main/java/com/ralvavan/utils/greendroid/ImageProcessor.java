package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Turns a loaded bitmap into the one that is shown (a frame, a shadow …).
 */
public interface ImageProcessor {

    /** The bitmap to show in place of the given one. */
    public Bitmap processImage(Bitmap bitmap);
}
