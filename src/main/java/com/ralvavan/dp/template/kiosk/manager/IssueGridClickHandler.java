/*
 * Keeps the activity passed at construction for the handler's whole life, and defines the two view
 * modes a screen of issues can be in.
 */
package com.ralvavan.dp.template.kiosk.manager;

import android.app.Activity;

/**
 * Handles, for the session, the issues opened from a screen of the activity it is made with; the
 * kiosk's sections show their issues in one of the view modes.
 */
public class IssueGridClickHandler {

    /**
     * The section an issues' view shows: the store's issues or the library's.
     */
    public enum IssueViewMode {
        STORE, LIBRARY
    }

    private final Activity activity;

    public IssueGridClickHandler(Activity activity) {
        this.activity = activity;
    }
}
