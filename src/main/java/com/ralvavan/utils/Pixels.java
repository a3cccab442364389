/*
 * Converts between dips and pixels using the display's density scale, rounding to the nearest
 * whole pixel.
 */
package com.ralvavan.utils;

import android.content.Context;

/**
 * Conversions between density-independent pixels and screen pixels.
 */
public class Pixels {

    public static int convertDipsToPixels(Context context, int dips) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest for non-negative values. For example, 7
        // dips at density 1.5 gives 10.5 + 0.5, which is 11.
        return (int) (dips * scale + 0.5f);
    }

    public static int convertPixelsToDips(Context context, int pixels) {
        return convertPixelsToDips(pixels, context.getResources().getDisplayMetrics().density);
    }

    public static int convertPixelsToDips(int pixels, float density) {
        // For example, 11 pixels at density 1.5 gives 7.33 + 0.5, which truncates to 7.
        return (int) (pixels / density + 0.5f);
    }
}
