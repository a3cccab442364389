/*
 * Stand-in for AT Internet's Xiti tracker, under the obfuscated name com.a.g the app calls (the
 * SDK is not served by any registry as called): one tracker for the site it was last set up for.
 * Hits given to it (com.a.c.b()) wait in a buffer until the flush (g.a()) sends them; the sent hits
 * are recorded, with the site they went to, so a test can read them. Nothing leaves the device.
 */
package com.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class g {

    private static g sTracker;

    private final String _subDomain;
    private final String _siteId;
    private final String _subSiteId;
    private final List<Map<String, String>> _buffer = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> _sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private g(String subDomain, String siteId, String subSiteId) {
        _subDomain = subDomain;
        _siteId = siteId;
        _subSiteId = subSiteId;
    }

    /**
     * Sets the tracker up for a site.
     */
    public static synchronized g a(Context context, String subDomain, String siteId, String subSiteId) {
        sTracker = new g(subDomain, siteId, subSiteId);
        return sTracker;
    }

    /**
     * Sends the buffered hits.
     */
    public static synchronized void a() {
        if (sTracker != null) {
            sTracker._sent.addAll(sTracker._buffer);
            sTracker._buffer.clear();
        }
    }

    /**
     * Buffers a hit for the tracker set up last; with none, the hit is dropped.
     */
    static synchronized void buffer(Map<String, String> hit) {
        if (sTracker != null) {
            hit.put("subDomain", sTracker._subDomain);
            hit.put("siteId", sTracker._siteId);
            hit.put("subSiteId", sTracker._subSiteId);
            sTracker._buffer.add(hit);
        }
    }

    /**
     * @return the tracker set up last, or null
     */
    public static synchronized g getTracker() {
        return sTracker;
    }

    /**
     * @return the hits sent by the flushes, oldest first (the live list)
     */
    public List<Map<String, String>> getSentHits() {
        return _sent;
    }
}
