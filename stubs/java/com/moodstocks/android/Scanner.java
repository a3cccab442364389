// Stand-in for the Moodstocks SDK (com.moodstocks.android, which no registry serves). There is
// no Moodstocks server: the images to recognise are those a test or a run registers with
// registerImage, each with its result value. sync() copies them into the opened scanner's local
// database; search() compares an image with the synced ones and gives the value of the closest
// close enough, else null.
package com.moodstocks.android;

import android.content.Context;
import android.graphics.Bitmap;

import com.moodstocks.android.advanced.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Scanner {

    /** Largest mean grey difference (0 to 255) at which two images are the same. */
    private static final int MATCH_DISTANCE = 16;

    private static final Map<Image, String> sRegistered = new LinkedHashMap<Image, String>();
    private static Scanner sInstance;

    public interface SyncListener {
        void onSyncStart();

        void onSyncComplete();

        void onSyncFailed(MoodstocksError error);

        void onSyncProgress(int total, int current);
    }

    private final Map<Image, String> _database = new LinkedHashMap<Image, String>();
    private String _path;
    private SyncListener _syncListener;

    /**
     * Registers an image to recognise, with the value its result gives.
     */
    public static synchronized void registerImage(Bitmap bitmap, String value) {
        sRegistered.put(new Image(bitmap), value);
    }

    public static boolean isCompatible() {
        // This is always true here. The SDK's check depends on the device it runs on.
        return true;
    }

    public static synchronized Scanner get() {
        if (sInstance == null) {
            sInstance = new Scanner();
        }
        return sInstance;
    }

    public static String pathFromFilesDir(Context context, String name) {
        return new File(context.getFilesDir(), name).getPath();
    }

    public synchronized void open(String path, String apiKey, String apiSecret) throws MoodstocksError {
        // Only the path is kept. The key and secret are ignored, and no database file is opened or
        // created at the path, as the SDK's scanner would do.
        _path = path;
    }

    public void setSyncListener(SyncListener syncListener) {
        _syncListener = syncListener;
    }

    public void sync() {
        SyncListener listener = _syncListener;
        if (_path == null) {
            if (listener != null) {
                listener.onSyncFailed(new MoodstocksError(MoodstocksError.NOT_OPEN, "Scanner not open"));
            }
            return;
        }
        List<Map.Entry<Image, String>> entries;
        synchronized (Scanner.class) {
            entries = new ArrayList<Map.Entry<Image, String>>(sRegistered.entrySet());
        }
        if (listener != null) {
            listener.onSyncStart();
        }
        int current = 0;
        for (Map.Entry<Image, String> entry : entries) {
            synchronized (this) {
                _database.put(entry.getKey(), entry.getValue());
            }
            current++;
            if (listener != null) {
                listener.onSyncProgress(entries.size(), current);
            }
        }
        if (listener != null) {
            listener.onSyncComplete();
        }
    }

    public synchronized int count() throws MoodstocksError {
        return _database.size();
    }

    /**
     * Searches the local database.
     */
    public synchronized Result search(Image image, int flags, int extras) throws MoodstocksError {
        if (_path == null) {
            throw new MoodstocksError(MoodstocksError.NOT_OPEN, "Scanner not open");
        }
        return bestMatch(_database, image);
    }

    /**
     * Searches all the registered images, as the server would (used by ApiSearcher).
     */
    public static synchronized Result searchRegistered(Image image) {
        return bestMatch(sRegistered, image);
    }

    private static Result bestMatch(Map<Image, String> images, Image image) {
        String value = null;
        int best = MATCH_DISTANCE + 1;
        for (Map.Entry<Image, String> entry : images.entrySet()) {
            int distance = entry.getKey().distanceTo(image);
            if (distance < best) {
                best = distance;
                value = entry.getValue();
            }
        }
        return value != null ? new Result(value) : null;
    }

    public synchronized void close() throws MoodstocksError {
        _path = null;
    }

    public synchronized void destroy() {
        _database.clear();
        sInstance = null;
    }
}
