/*
 * Stand-in for com.github.jiboo.dwiinaar.bitmapmanager.BitmapManager (Dwiinaar bitmap manager, not
 * served by any registry): builds decode requests for image files, decodes them off the main thread
 * and keeps the decoded drawables in a memory cache.
 */
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapManager {

    /** Where a request reads its image from. */
    public static class Source {
        final File file;

        Source(File file) {
            this.file = file;
        }
    }

    /** A decode of one source with a pixel format and a sample size. */
    public static class Request {
        final Source source;
        final Bitmap.Config config;
        final int sampleSize;
        final BitmapFactory.Options baseOptions;

        Request(Source source, Bitmap.Config config, int sampleSize, BitmapFactory.Options baseOptions) {
            this.source = source;
            this.config = config;
            this.sampleSize = Math.max(1, sampleSize);
            this.baseOptions = baseOptions;
        }

        Bitmap decode() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (baseOptions != null) {
                options.inDensity = baseOptions.inDensity;
                options.inTargetDensity = baseOptions.inTargetDensity;
                options.inScaled = baseOptions.inScaled;
            }
            options.inPreferredConfig = config;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(source.file.getAbsolutePath(), options);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Request)) {
                return false;
            }
            Request r = (Request) o;
            return r.source.file.equals(source.file) && r.config == config && r.sampleSize == sampleSize;
        }

        @Override
        public int hashCode() {
            return (source.file.hashCode() * 31 + (config == null ? 0 : config.hashCode())) * 31 + sampleSize;
        }

        @Override
        public String toString() {
            return source.file.getAbsolutePath() + "@" + sampleSize + "/" + config;
        }
    }

    /** Told on the main thread when a request has been decoded (drawable null: it failed). */
    interface Callback {
        void onDecoded(Request request, Drawable drawable);
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final LruCache<Request, Drawable> cache = new LruCache<Request, Drawable>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(Request key, Drawable value) {
            Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    public static Source fromFile(File file) {
        return new Source(file);
    }

    public static Request createRequest(Source source, Bitmap.Config config, int sampleSize, BitmapFactory.Options baseOptions) {
        return new Request(source, config, sampleSize, baseOptions);
    }

    static Drawable getCached(Request request) {
        return cache.get(request);
    }

    static void decode(final Request request, final android.content.res.Resources resources, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = request.decode();
                } catch (OutOfMemoryError e) {
                    cache.evictAll();
                }
                final Drawable drawable = bitmap == null ? null : new BitmapDrawable(resources, bitmap);
                if (drawable != null) {
                    cache.put(request, drawable);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDecoded(request, drawable);
                    }
                });
            }
        });
    }
}
