package com.ralvavan.utils.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One image (a file, or a drawable resource) decoded off the main thread on demand:
 * <ul>
 * <li>{@link #preload()} starts decoding early and keeps the bitmap without telling anyone;</li>
 * <li>{@link #load()} tells the listener on the main thread once the bitmap is there
 * ({@link BitmapWrapperListener#onValidBitmap}), or that it could not be decoded
 * ({@link BitmapWrapperListener#onInvalidBitmap});</li>
 * <li>{@link #unload()} tells the listener the bitmap goes ({@link BitmapUnloadedException}) and
 * recycles it; {@link #destroy()} does the same without telling;</li>
 * <li>{@link #pause()} stops a decoding under way, {@link #resume()} starts it again.</li>
 * </ul>
 * With {@link #setMaxSize(int)} the bitmap is decoded no larger than that on its longest side.
 */
public class BitmapWrapper {

    public interface BitmapWrapperListener {
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap);

        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable exception);
    }

    /** The reason given to the listener when the bitmap is released by {@link #unload()}. */
    public static class BitmapUnloadedException extends Exception {
        public BitmapUnloadedException() {
            super("Bitmap unloaded");
        }
    }

    /** Shows the bitmap in an image view, and clears the view when it goes. */
    public static class SimpleImageViewProviderListener implements BitmapWrapperListener {
        private final ImageView _imageView;

        public SimpleImageViewProviderListener(ImageView imageView) {
            _imageView = imageView;
        }

        @Override
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap) {
            _imageView.setImageBitmap(bitmap);
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable exception) {
            _imageView.setImageBitmap(null);
        }
    }

    private static final ExecutorService decoder = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context _context;
    private String _path;
    private int _resourceId;
    private BitmapWrapperListener _listener;
    private int _maxSize = 0;

    private Bitmap _bitmap;
    private Future<?> _decoding;
    /** Raised by every unload, pause and reuse, so that a decoding started before is dropped. */
    private int _generation;
    private boolean _loadRequested;
    private boolean _paused;

    public BitmapWrapper(Context context, BitmapWrapperListener listener) {
        this(context, (String) null, listener);
    }

    public BitmapWrapper(Context context, String path, BitmapWrapperListener listener) {
        _context = context;
        _path = path;
        _listener = listener;
    }

    public BitmapWrapper(Context context, int resourceId, BitmapWrapperListener listener) {
        _context = context;
        _resourceId = resourceId;
        _listener = listener;
    }

    /** Decodes no larger than maxSize pixels on the longest side (0: full size). */
    public synchronized void setMaxSize(int maxSize) {
        _maxSize = maxSize;
    }

    /** Points the wrapper at another file, releasing the bitmap of the previous one. */
    public void reuse(String path) {
        release(true);
        synchronized (this) {
            _path = path;
            _resourceId = 0;
        }
    }

    public synchronized void preload() {
        if (!loaded() && _decoding == null && !_paused) {
            startDecoding();
        }
    }

    public synchronized void load() {
        _loadRequested = true;
        if (loaded()) {
            deliver(_generation, _bitmap, null);
        } else if (_decoding == null && !_paused) {
            startDecoding();
        }
    }

    public synchronized boolean loaded() {
        return _bitmap != null && !_bitmap.isRecycled();
    }

    /** The bitmap: null before the first decoding, recycled after an unload. */
    public synchronized Bitmap get() {
        return _bitmap;
    }

    public void unload() {
        release(true);
    }

    public void destroy() {
        release(false);
        synchronized (this) {
            _listener = null;
        }
    }

    public synchronized void pause() {
        _paused = true;
        if (_decoding != null) {
            _decoding.cancel(false);
            _decoding = null;
            _generation++;
        }
    }

    public synchronized void resume() {
        _paused = false;
        if (_loadRequested && !loaded() && _decoding == null) {
            startDecoding();
        }
    }

    private void release(boolean tellListener) {
        Bitmap bitmap;
        BitmapWrapperListener listener;
        synchronized (this) {
            _generation++;
            if (_decoding != null) {
                _decoding.cancel(false);
                _decoding = null;
            }
            _loadRequested = false;
            bitmap = _bitmap;
            listener = _listener;
        }
        // the listener lets go of the bitmap before it is recycled
        if (tellListener && listener != null) {
            listener.onInvalidBitmap(this, new BitmapUnloadedException());
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    private void startDecoding() {
        final int generation = _generation;
        final String path = _path;
        final int resourceId = _resourceId;
        final int maxSize = _maxSize;
        _decoding = decoder.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    bitmap = decode(path, resourceId, maxSize);
                    if (bitmap == null) {
                        error = new IOException("Cannot decode " + (path != null ? path : "resource " + resourceId));
                    }
                } catch (Throwable t) {
                    error = t;
                }
                final Bitmap decoded = bitmap;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDecoded(generation, decoded, failure);
                    }
                });
            }
        });
    }

    /** On the main thread: keeps the bitmap and tells the listener in the same turn. */
    private void onDecoded(int generation, Bitmap bitmap, Throwable error) {
        synchronized (this) {
            if (generation != _generation) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            _decoding = null;
            if (bitmap != null) {
                _bitmap = bitmap;
            }
            if (!_loadRequested) {
                return;
            }
        }
        tell(generation, bitmap, error);
    }

    /** Tells the listener on the main thread, unless the bitmap was released meanwhile. */
    private void deliver(final int generation, final Bitmap bitmap, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tell(generation, bitmap, error);
            }
        });
    }

    private void tell(int generation, Bitmap bitmap, Throwable error) {
        BitmapWrapperListener listener;
        synchronized (this) {
            if (generation != _generation || _listener == null) {
                return;
            }
            listener = _listener;
        }
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                listener.onValidBitmap(this, bitmap);
            }
        } else {
            listener.onInvalidBitmap(this, error);
        }
    }

    private Bitmap decode(String path, int resourceId, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            decode(path, resourceId, options);
            int longest = Math.max(options.outWidth, options.outHeight);
            int sample = 1;
            while (longest / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        Bitmap bitmap = decode(path, resourceId, options);
        if (bitmap != null && maxSize > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
            float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    private Bitmap decode(String path, int resourceId, BitmapFactory.Options options) {
        if (path != null) {
            return BitmapFactory.decodeFile(path, options);
        }
        return BitmapFactory.decodeResource(_context.getResources(), resourceId, options);
    }
}
