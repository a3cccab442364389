package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread: from the file cache under {@link #CACHE_SDCARD_DIR_PATH}, or
 * else downloads them into it, then decodes and processes them and hands the bitmap to a callback
 * on the main thread. Decoded images are also kept in memory.
 */
public class ImageLoader {

    /** Directory of the downloaded image files; set by the application at start. */
    public static String CACHE_SDCARD_DIR_PATH;

    public interface ImageLoaderCallback {
        /** The image of the request; bitmap is null when it could not be had. */
        public void onImageLoaded(ImageLoader.Request request, Bitmap bitmap);
    }

    public static class Request {
        final String url;
        final String identifier;
        final boolean refresh;
        final BitmapFactory.Options options;
        final ImageProcessor processor;

        public Request(String url, String identifier, boolean refresh, BitmapFactory.Options options, ImageProcessor processor) {
            this.url = url;
            this.identifier = identifier;
            this.refresh = refresh;
            this.options = options;
            this.processor = processor;
        }

        String memoryKey() {
            return identifier + (processor == null ? "" : "#" + processor.getClass().getName());
        }
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    /** The decoded image of the request when it is in memory and may be used as is. */
    public static Bitmap getFromMemory(Request request) {
        return request.refresh ? null : memoryCache.get(request.memoryKey());
    }

    public static void clearMemoryCache() {
        memoryCache.evictAll();
    }

    public static void load(final Request request, final ImageLoaderCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = loadBitmap(request);
                } catch (IOException e) {
                    bitmap = null;
                } catch (OutOfMemoryError e) {
                    clearMemoryCache();
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(request, result);
                    }
                });
            }
        });
    }

    private static Bitmap loadBitmap(Request request) throws IOException {
        File file = localFile(request.url);
        if (file == null) {
            file = ImageSDCache.getFile(request.identifier);
            if (request.refresh || !file.exists()) {
                download(request.url, file);
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), request.options);
        if (bitmap != null && request.processor != null) {
            bitmap = request.processor.processImage(bitmap);
        }
        if (bitmap != null) {
            memoryCache.put(request.memoryKey(), bitmap);
        }
        return bitmap;
    }

    /** The file an URL names on this device, or null for a remote one. */
    private static File localFile(String url) {
        if (url.startsWith("file://")) {
            return new File(url.substring("file://".length()));
        }
        if (url.startsWith("/")) {
            return new File(url);
        }
        return null;
    }

    /** Downloads into a temporary file renamed at the end, so a broken download leaves no file. */
    private static void download(String url, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(file.getAbsolutePath() + "." + Thread.currentThread().getId() + ".tmp");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot store " + file);
        }
    }
}
