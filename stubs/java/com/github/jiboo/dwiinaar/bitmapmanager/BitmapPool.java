/*
 * Stand-in for com.github.jiboo.dwiinaar.bitmapmanager.BitmapPool (Dwiinaar bitmap manager, not
 * served by any registry): hands out mutable bitmaps, reusing those given back of the same size and
 * format.
 */
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapPool {

    private static final int MAX_POOLED = 8;
    private static BitmapPool instance;

    private final List<Bitmap> pool = new ArrayList<Bitmap>();

    public static synchronized BitmapPool getInstance() {
        if (instance == null) {
            instance = new BitmapPool();
        }
        return instance;
    }

    /** A cleared mutable bitmap of the given size and format. */
    public synchronized Bitmap obtain(int width, int height, Bitmap.Config config) {
        for (Iterator<Bitmap> it = pool.iterator(); it.hasNext(); ) {
            Bitmap bitmap = it.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                it.remove();
                bitmap.eraseColor(Color.TRANSPARENT);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /** Gives a bitmap back for reuse; the oldest pooled one is recycled when the pool is full. */
    public synchronized void release(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || pool.contains(bitmap)) {
            return;
        }
        if (pool.size() >= MAX_POOLED) {
            pool.remove(0).recycle();
        }
        pool.add(bitmap);
    }
}
