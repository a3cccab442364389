/*
 * Two-level bitmap cache. put stores in memory, records the key's listener and writes the PNG
 * file; get tries memory, then the file, and puts a file hit back into memory. Listeners sit in a
 * map by key under its own lock, and the LruCache's entryRemoved hands each removal to that key's
 * listener.
 */
package com.ralvavan.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * The bitmaps shown by the reader, kept in memory by key up to an eighth of the heap, least
 * recently used first out. Once a disk cache is set, each bitmap put is also written there
 * (PNG) and a memory miss reads it back.
 */
public class BitmapCache {

    private static BitmapCache _instance;

    private final LruCache<String, Bitmap> _memory;
    private final HashMap<String, OnEntryRemovedListener> _listeners = new HashMap<String, OnEntryRemovedListener>();
    private File _diskDir;
    private long _diskMaxSize;

    private BitmapCache() {
        // Budget in kilobytes: with a 256 MB heap, 262144 KB / 8 = 32768 KB; min against
        // Integer.MAX_VALUE keeps the cast in range.
        int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
        _memory = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Each entry weighs its allocation in kilobytes, at least 1 so tiny bitmaps still
                // count; a 1080×1920 ARGB_8888 bitmap weighs 8294400 / 1024 = 8100.
                return Math.max(1, value.getAllocationByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                OnEntryRemovedListener listener;
                synchronized (_listeners) {
                    // A null newValue means the entry is gone (evicted or removed), so its
                    // listener is dropped too; on replacement the key stays and so does its
                    // listener.
                    listener = newValue == null ? _listeners.remove(key) : _listeners.get(key);
                }
                if (listener != null) {
                    listener.onEntryRemoved(evicted, key, oldValue, newValue);
                }
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (_instance == null) {
            _instance = new BitmapCache();
        }
        return _instance;
    }

    public static synchronized void releaseInstance() {
        if (_instance != null) {
            // evictAll reports each entry to its listener before the instance is dropped.
            _instance._memory.evictAll();
            _instance = null;
        }
    }

    /**
     * @param path    the directory holding the cache directory
     * @param name    the cache directory's name
     * @param maxSize the bytes the disk cache may hold; past it, nothing more is written
     */
    public void initDiskCache(String path, String name, long maxSize) {
        File dir = new File(path, name);
        dir.mkdirs();
        _diskDir = dir;
        _diskMaxSize = maxSize;
    }

    /**
     * @param listener told when this entry leaves the cache; may be null
     * @return the bitmap, or null
     */
    public Bitmap get(String key, OnEntryRemovedListener listener) {
        Bitmap bitmap = _memory.get(key);
        if (bitmap == null && _diskDir != null) {
            File file = new File(_diskDir, key);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    // A file hit goes back into memory through put; the disk write there stops at
                    // once because the file exists.
                    put(key, bitmap, listener);
                    return bitmap;
                }
            }
        }
        if (bitmap != null && listener != null) {
            synchronized (_listeners) {
                // One listener per key: a later get or put with a listener replaces the earlier
                // one.
                _listeners.put(key, listener);
            }
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap, OnEntryRemovedListener listener) {
        if (listener != null) {
            synchronized (_listeners) {
                // The listener goes in before the memory put, so if the key already held a bitmap,
                // the replacement is reported to this new listener.
                _listeners.put(key, listener);
            }
        }
        _memory.put(key, bitmap);
        if (_diskDir != null) {
            writeToDisk(key, bitmap);
        }
    }

    private void writeToDisk(String key, Bitmap bitmap) {
        File file = new File(_diskDir, key);
        // The limit check uses the bitmap's memory size, not the PNG's, and sums every file in the
        // directory on each write: with 45 MB stored and a 50 MB limit, an 8294400-byte bitmap is
        // not written.
        if (file.exists() || diskSize() + bitmap.getAllocationByteCount() > _diskMaxSize) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private long diskSize() {
        long size = 0;
        File[] files = _diskDir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.length();
            }
        }
        return size;
    }

    public void remove(String key) {
        // Only the memory entry goes; entryRemoved drops its listener, and the disk file stays for
        // a later get.
        _memory.remove(key);
    }

    /**
     * Empties the memory cache (the disk cache stays).
     */
    public void clear() {
        _memory.evictAll();
    }

    /**
     * @return true when the memory cache is filled to 90 % or more
     */
    public boolean isNearLimit() {
        // With 32768 KB the mark is 29491.2 KB, so 29492 KB or more counts as near.
        return _memory.size() >= _memory.maxSize() * 0.9;
    }
}
