/*
 * Thin wrappers that draw text or a rectangle with the given paint. They exist for marking
 * positions on a canvas while debugging layouts.
 */
package com.ralvavan.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Debug overlays.
 */
public class CanvasUtils {

    public static void debugText(Canvas canvas, String text, int x, int y, Paint paint) {
        canvas.drawText(text, x, y, paint);
    }

    public static void debugRect(Canvas canvas, int left, int top, int right, int bottom, Paint paint) {
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
