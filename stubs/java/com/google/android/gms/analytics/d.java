/*
 * Stand-in for Google Analytics' Tracker under the obfuscated name the reader's stats call
 * (com.google.android.gms.analytics.d): a(boolean) turns advertising id collection on or off,
 * a(String, String) sets a value sent with every hit, a(String) sets the screen name, a(Map) sends.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class d extends Tracker {

    d(GoogleAnalytics analytics, String trackingId) {
        super(analytics, trackingId);
    }

    public void a(boolean advertisingIdCollection) {
        // Only adds this flag to every hit; the real Tracker switches advertising id collection on
        // or off.
        a("advertisingIdCollection", String.valueOf(advertisingIdCollection));
    }

    public void a(String key, String value) {
        synchronized (_values) {
            _values.put(key, value);
        }
    }

    public void a(String screenName) {
        a("screenName", screenName);
    }

    public void a(Map<String, String> hit) {
        send(hit);
    }
}
