/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (not served whole by
 * Maven Central), with the members of its event builder as the kiosk calls them (a: category,
 * b: action): builds a hit's values.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> _hit = hit("event");

        public EventBuilder a(String category) {
            _hit.put("category", category);
            return this;
        }

        public EventBuilder b(String action) {
            _hit.put("action", action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(_hit);
        }
    }

    /**
     * Uses plain key names such as hitType, where the real builders use Measurement Protocol keys
     * like &t, &ec and &ea.
     */
    static Map<String, String> hit(String hitType) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("hitType", hitType);
        return hit;
    }
}
