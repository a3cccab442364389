/*
 * Keeps two string maps: cover id to URL, and issue id to that issue's last cover id. Both are
 * loaded from shared preferences as JSON when the single instance is created and written back only
 * when save is called. getCoverID builds a cover id from the issue's image id and the size.
 * getCoverURL with an issue resolves the URL through KioskKitController and records it in both
 * maps, while the lookups by id only read them. A static helper builds the image processor that
 * adds a drop shadow to a cover.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.ImageProcessor;

import java.util.HashMap;

/**
 * Knows the covers the kiosk has shown: the URL of each cover id (a cover image at a size), and
 * the last cover id of each issue. Their images are cached under the cover id, so a cover whose
 * URL is known is taken from the cache. What it knows is kept over restarts by {@link #save()}.
 */
public class CoverManager {

    private static final String PREFERENCES_NAME = "KioskWidgetCoverManagerSharedPrefs";
    private static final String PREFERENCE_COVER_URLS = "coverUrls";
    private static final String PREFERENCE_ISSUE_COVERS = "issueCovers";

    /**
     * Created by the first getInstance and kept afterwards; the contexts passed to later calls are
     * ignored.
     */
    private static CoverManager instance;

    private final Context _context;
    /**
     * Every method that reads or writes either map holds this object's lock.
     */
    private final HashMap<String, String> _coverUrls;
    private final HashMap<String, String> _issueCovers;

    public static synchronized CoverManager getInstance(Context context) {
        if (instance == null) {
            instance = new CoverManager(context);
        }
        return instance;
    }

    private CoverManager(Context context) {
        _context = context.getApplicationContext();
        SharedPreferences preferences = _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Both maps start from what the last save stored, or empty on a first run.
        _coverUrls = load(preferences, PREFERENCE_COVER_URLS);
        _issueCovers = load(preferences, PREFERENCE_ISSUE_COVERS);
    }

    private static HashMap<String, String> load(SharedPreferences preferences, String key) {
        // A missing key reads as an empty JSON object. A stored JSON null gives null, which the
        // next line replaces with an empty map.
        HashMap<String, String> map = new Gson().fromJson(preferences.getString(key, "{}"),
                new TypeToken<HashMap<String, String>>() {
                }.getType());
        return map != null ? map : new HashMap<String, String>();
    }

    /**
     * Keeps what is known of the covers for the next start.
     */
    public synchronized void save() {
        Gson gson = new Gson();
        // Both maps go into one edit and one synchronous commit, so they are stored together.
        _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFERENCE_COVER_URLS, gson.toJson(_coverUrls))
                .putString(PREFERENCE_ISSUE_COVERS, gson.toJson(_issueCovers))
                .commit();
    }

    /**
     * @return the id of the issue's cover image at the size: the image's id (the issue's id when
     * it has none) and the size
     */
    public String getCoverID(Issue issue, Point size) {
        // Example: an issue with id "12" and no cover id at a size of 200 by 300 gives
        // "12_200x300"; with cover id "c7" it gives "c7_200x300".
        String imageId = TextUtils.isEmpty(issue.getCoverId()) ? issue.getId() : issue.getCoverId();
        return imageId + "_" + size.x + "x" + size.y;
    }

    public synchronized boolean containsCoverURL(String coverId) {
        return _coverUrls.containsKey(coverId);
    }

    /**
     * @return the URL of the issue's cover at the size, now known as the URL of the cover id and
     * the issue's last cover
     */
    public synchronized String getCoverURL(Issue issue, Point size, String coverId) {
        // The URL is requested from the kiosk controller on every call and then remembered,
        // replacing any older URL for this cover id and any older cover for this issue.
        String url = KioskKitController.getInstance(_context).getCoverUrl(issue, size);
        _coverUrls.put(coverId, url);
        _issueCovers.put(issue.getId(), coverId);
        return url;
    }

    /**
     * @return the URL known for the cover id, or null
     */
    public synchronized String getCoverURL(String coverId) {
        return _coverUrls.get(coverId);
    }

    /**
     * @return the id of the last cover shown for the issue, or null
     */
    public synchronized String getAvailableCoverId(String issueId) {
        return _issueCovers.get(issueId);
    }

    /**
     * @return a processor that lays the covers on a drop shadow, down and to the right
     */
    public static ImageProcessor buildShadowImageProcessor(Context context) {
        // The offset is 3dp converted to pixels, so it scales with the screen density.
        final int shadow = Pixels.convertDipsToPixels(context, 3);
        return new ImageProcessor() {
            @Override
            public Bitmap processImage(Bitmap bitmap) {
                // The result is larger than the cover by the offset on each axis, which leaves
                // room for the shadow at the right and bottom.
                Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + shadow, bitmap.getHeight() + shadow,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint();
                // Translucent black: alpha 0x55 out of 0xFF.
                paint.setColor(0x55000000);
                // The shadow is the cover's rectangle shifted by the offset. The cover drawn next
                // hides all of it except the right and bottom strips.
                canvas.drawRect(shadow, shadow, result.getWidth(), result.getHeight(), paint);
                // Drawn at the origin with no paint, so the cover's pixels sit unchanged over the
                // shadow.
                canvas.drawBitmap(bitmap, 0, 0, null);
                return result;
            }
        };
    }
}
