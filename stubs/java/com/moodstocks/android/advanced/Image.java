// Stand-in for the Moodstocks SDK (com.moodstocks.android.advanced, which no registry serves):
// an image to search, reduced to a small grey thumbnail that the scanner compares.
package com.moodstocks.android.advanced;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Image {

    /** Side of the grey thumbnail the images are compared on. */
    public static final int SIZE = 16;

    private final int[] _grey = new int[SIZE * SIZE];

    public Image(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int c = small.getPixel(x, y);
                _grey[y * SIZE + x] = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
            }
        }
    }

    /**
     * @return the mean difference of grey levels (0 to 255) between the two images.
     */
    public int distanceTo(Image other) {
        long sum = 0;
        for (int i = 0; i < _grey.length; i++) {
            sum += Math.abs(_grey[i] - other._grey[i]);
        }
        return (int) (sum / _grey.length);
    }
}
