/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (Play services
 * analytics, which Maven Central does not serve whole): makes the trackers and records every hit
 * they send, with its tracking id, so a test can read them. Nothing leaves the device. The app
 * also reaches it under the obfuscated names a_2 (this class) and d (Tracker).
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> _sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /**
     * Hits are only kept in memory here; the real GoogleAnalytics queues them and dispatches them
     * to Google's servers.
     */
    void record(Map<String, String> hit) {
        _sent.add(hit);
    }

    /**
     * @return the hits sent by all trackers, oldest first (the live list)
     */
    public List<Map<String, String>> getSentHits() {
        return _sent;
    }
}
