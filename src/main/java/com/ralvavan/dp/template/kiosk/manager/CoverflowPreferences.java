/*
 * Wraps one private SharedPreferences file in a process-wide, lazily built singleton. The pager's
 * last page is read and written through the instance, and per-cover strings are read through the
 * static getPreference, which builds the instance on first use. Both kinds of value live in the
 * same file, keyed by cover id or by the position key.
 */
package com.ralvavan.dp.template.kiosk.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The kiosk's preferences of the issues' pager: the page last shown, and the values kept for each
 * cover (the checksum of its issue's package, handed to the reader).
 */
public class CoverflowPreferences {

    private static final String PREFERENCES_NAME = "CoverflowPreferences";
    private static final String COVERFLOW_POSITION = "coverflowPosition";

    private static CoverflowPreferences instance;

    private final SharedPreferences preferences;

    public static synchronized CoverflowPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new CoverflowPreferences(context);
        }
        return instance;
    }

    private CoverflowPreferences(Context context) {
        // The application context is used, so the singleton holds on to no activity, whichever
        // context first created it.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the value kept for the cover, or null
     */
    public static String getPreference(Context context, String coverId) {
        return getInstance(context).preferences.getString(coverId, null);
    }

    /**
     * @return the page last shown, or -1
     */
    public int getCoverflowPosition() {
        return preferences.getInt(COVERFLOW_POSITION, -1);
    }

    public void setCoverflowPosition(int position) {
        // apply() updates the in-memory value at once and writes to disk in the background, so the
        // next getCoverflowPosition already sees the new page.
        preferences.edit().putInt(COVERFLOW_POSITION, position).apply();
    }
}
