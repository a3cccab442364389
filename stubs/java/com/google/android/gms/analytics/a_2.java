/*
 * Stand-in for Google Analytics' GoogleAnalytics under the obfuscated name the reader's stats call
 * (com.google.android.gms.analytics.a_2): a(Context) is getInstance, a(String) newTracker. It makes
 * its trackers (d) on the one GoogleAnalytics, which records their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class a_2 {

    private final GoogleAnalytics _analytics;

    private a_2(GoogleAnalytics analytics) {
        _analytics = analytics;
    }

    public static a_2 a(Context context) {
        // Makes a new wrapper on each call, unlike getInstance's single object, but the recorded
        // hits stay shared.
        return new a_2(GoogleAnalytics.getInstance(context));
    }

    public d a(String trackingId) {
        return new d(_analytics, trackingId);
    }
}
