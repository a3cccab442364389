/*
 * Stand-in for the obfuscated class a_2 of the Dwiinaar bitmap manager (not served by any
 * registry): b() is the pool, a(width, height, config) hands out a bitmap from BitmapPool.
 */
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;

public class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 b() {
        return instance;
    }

    public Bitmap a(int width, int height, Bitmap.Config config) {
        return BitmapPool.getInstance().obtain(width, height, config);
    }
}
