// Stand-in for Crashlytics 1.x (com.crashlytics.android.Crashlytics, not served by Maven
// Central): crash reporting is off, so it records nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    /**
     * Does nothing here, whereas Crashlytics starts its crash reporting.
     */
    public static void start(Context context) {
    }

    public static void setInt(String key, int value) {
    }
}
