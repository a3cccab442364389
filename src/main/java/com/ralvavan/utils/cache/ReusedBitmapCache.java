/*
 * A bounded first-in-first-out pool of mutable bitmaps shared through one lazily made instance;
 * add and remove lock on it, and remove hands each bitmap out only once.
 */
package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Bitmaps no longer shown, kept to be drawn into again instead of allocating new ones.
 */
public class ReusedBitmapCache {

    private static final int MAX_BITMAPS = 8;

    private static ReusedBitmapCache _instance;

    private final LinkedList<Bitmap> _bitmaps = new LinkedList<Bitmap>();

    public static synchronized ReusedBitmapCache getInstance() {
        if (_instance == null) {
            _instance = new ReusedBitmapCache();
        }
        return _instance;
    }

    public static synchronized void releaseInstance() {
        // The pool goes with the instance; its bitmaps are not recycled here.
        _instance = null;
    }

    /**
     * Keeps the bitmap; the oldest goes when more than 8 are kept.
     */
    public synchronized void add(Bitmap bitmap) {
        // Only mutable, live bitmaps can be drawn into again, so others are not kept.
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        _bitmaps.addLast(bitmap);
        if (_bitmaps.size() > MAX_BITMAPS) {
            // With 8 kept, a ninth add drops the oldest from the pool.
            _bitmaps.removeFirst();
        }
    }

    /**
     * @return a kept bitmap of exactly that size, taken out of the cache, or null
     */
    public synchronized Bitmap remove(int width, int height) {
        for (Iterator<Bitmap> it = _bitmaps.iterator(); it.hasNext(); ) {
            Bitmap bitmap = it.next();
            // Searched oldest first, and the size must match exactly: a 100×200 request never
            // takes a 100×201 bitmap.
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && !bitmap.isRecycled()) {
                it.remove();
                return bitmap;
            }
        }
        return null;
    }
}
