/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (not served whole by
 * Maven Central): sends a hit, with the values set on the tracker and its tracking id, to the
 * GoogleAnalytics that records it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics _analytics;
    private final String _trackingId;

    /** Values sent with every hit: the ones set, and the screen name. */
    final Map<String, String> _values = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        _analytics = analytics;
        _trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>();
        synchronized (_values) {
            sent.putAll(_values);
        }
        sent.putAll(hit);
        // Stored under the key trackingId; the real Tracker uses &tid and dispatches the hit
        // instead of recording it.
        sent.put("trackingId", _trackingId);
        _analytics.record(sent);
    }
}
