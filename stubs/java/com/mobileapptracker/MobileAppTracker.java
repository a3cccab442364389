/*
 * Stand-in for MobileAppTracking's com.mobileapptracker.MobileAppTracker (the MAT/TUNE SDK, not
 * served by Maven Central): one tracker for the advertiser it was last initialised with, which
 * counts measured sessions and records the measured events with the user they were measured for,
 * so a test can read them. Nothing leaves the device.
 */
package com.mobileapptracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileAppTracker {

    private static MobileAppTracker sInstance;

    private final List<MATEvent> _events = Collections.synchronizedList(new ArrayList<MATEvent>());
    private final List<String> _eventUserIds = Collections.synchronizedList(new ArrayList<String>());
    private volatile String _advertiserId;
    private volatile String _conversionKey;
    private volatile String _userId;
    private volatile int _sessions;

    private MobileAppTracker() {
    }

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (sInstance == null) {
            sInstance = new MobileAppTracker();
        }
        sInstance._advertiserId = advertiserId;
        sInstance._conversionKey = conversionKey;
        return sInstance;
    }

    /**
     * @return the tracker of the last init, or null before any
     */
    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public void measureSession() {
        _sessions++;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public void measureEvent(MATEvent event) {
        synchronized (_events) {
            _events.add(event);
            _eventUserIds.add(_userId);
        }
    }

    public String getAdvertiserId() {
        return _advertiserId;
    }

    public String getConversionKey() {
        return _conversionKey;
    }

    public int getSessionCount() {
        return _sessions;
    }

    /**
     * @return the measured events, oldest first (the live list)
     */
    public List<MATEvent> getMeasuredEvents() {
        return _events;
    }

    /**
     * @return the user id each measured event was measured for, in the same order
     */
    public List<String> getMeasuredUserIds() {
        return _eventUserIds;
    }
}
