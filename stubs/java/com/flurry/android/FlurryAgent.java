/*
 * Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent (the versions Maven Central serves
 * lack the calls made here): keeps the session's API key and records the events logged while a
 * session is open, so a test can read them. Nothing leaves the device.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event: its name and its parameters (empty when none were given). */
    public static final class Event {
        public final String apiKey;
        public final String name;
        public final Map<String, String> parameters;

        Event(String apiKey, String name, Map<String, String> parameters) {
            this.apiKey = apiKey;
            this.name = name;
            this.parameters = parameters;
        }
    }

    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private static volatile String sApiKey;
    private static volatile boolean sLogEvents = true;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static void onEndSession(Context context) {
        sApiKey = null;
    }

    /**
     * These settings are ignored here; Flurry uses them for location reporting, HTTPS transport,
     * logcat output and log level.
     */
    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void setLogEnabled(boolean logEnabled) {
    }

    public static void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static void setLogLevel(int logLevel) {
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Events logged out of a session, or with event logging off, are dropped.
     */
    public static void logEvent(String eventName, Map<String, String> parameters) {
        String apiKey = sApiKey;
        // Events are only kept in this in-memory list, whereas Flurry uploads them.
        if (apiKey != null && sLogEvents) {
            EVENTS.add(new Event(apiKey, eventName, parameters != null
                    ? new HashMap<String, String>(parameters) : new HashMap<String, String>()));
        }
    }

    /**
     * @return the events logged so far, oldest first (the live list: clear it to start over)
     */
    public static List<Event> getLoggedEvents() {
        return EVENTS;
    }
}
