/*
 * Stateless colour helpers: channel reordering, tinting a drawable, random opaque colours and
 * brightness scaling in HSV space. The random colours come from one shared Random.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.Random;

/**
 * Colour helpers.
 */
public class ColorUtils {

    private static final Random RANDOM = new Random();

    /**
     * 0xAARRGGBB becomes 0xRRGGBBAA.
     */
    public static int ARGToRGBA(int argb) {
        // The unsigned shift keeps the sign of alpha from filling the colour bits. For example,
        // 0x80FF0000 gives 0xFF000000 | 0x80 = 0xFF000080.
        return (argb << 8) | (argb >>> 24);
    }

    /**
     * @return a new, mutated copy of the drawable resource painted in the given colour
     */
    public static Drawable forceColorFilter(Context context, int color, int drawableResId) {
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        Drawable drawable = context.getResources().getDrawable(drawableResId).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static int getRandomColor() {
        // nextInt(256) spans 0 to 255 for each channel. Color.rgb makes the result fully opaque.
        return Color.rgb(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
    }

    /**
     * Multiplies the colour's brightness (HSV value) by factor, at most to full brightness; the
     * alpha is kept.
     */
    public static int scaleLuminosity(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // For example, value 0.8 with factor 0.5 gives 0.4, and with factor 2 gives 1.0 (capped).
        hsv[2] = Math.min(1f, hsv[2] * factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
