/*
 * Callback that BitmapCache calls from its LruCache's entryRemoved, one listener per key.
 */
package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

/**
 * Told when a bitmap leaves a BitmapCache: evicted to make room (evicted true), or removed or
 * replaced (newValue) by a call.
 */
public interface OnEntryRemovedListener {

    void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue);
}
