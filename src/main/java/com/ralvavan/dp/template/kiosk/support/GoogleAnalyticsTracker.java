/*
 * Sends Google Analytics events through one tracker per instance, created from the tracking id in
 * string resources; issue events take their category from the issue's name or id as picked by
 * StringUtils.firstNonNullOrEmpty, and every event is logged before it is sent.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.StringUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.grupovox.cbo.R;

public class GoogleAnalyticsTracker {

    private Tracker tracker;

    public GoogleAnalyticsTracker(Context context) {
        // Each construction asks GoogleAnalytics for a new tracker bound to the configured
        // tracking id.
        tracker = GoogleAnalytics.getInstance(context)
                .newTracker(context.getString(R.string.afdptek_public_stat_googleanalytics_id));
    }

    public void sendIssueEvent(Issue issue, String action) {
        sendEvent(StringUtils.firstNonNullOrEmpty(issue.getName(), issue.getId()), action);
    }

    public void sendEvent(String category, String action) {
        Log.i("StatsController", "sendEvent(\"" + category + "\", \"" + action + "\")");

        tracker.send(new HitBuilders.EventBuilder()
                .a(category)
                .b(action)
                .build());
    }
}
