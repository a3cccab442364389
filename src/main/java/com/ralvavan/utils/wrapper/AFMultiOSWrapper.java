/*
 * Static helpers that return a constant or make a call only when the running API level supports
 * it. On older systems they fall back to the plain fixed constant, or do nothing.
 */
package com.ralvavan.utils.wrapper;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;

/**
 * Values and calls that differ between Android versions.
 */
public class AFMultiOSWrapper {

    /** Landscape either way round, following the sensor where the system can. */
    public static int getScreenOrientationLandscapeSensor() {
        // The sensor variant exists from API 9; before that, fixed landscape is the closest value,
        // so the rotation is locked.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /** Portrait either way round, following the sensor where the system can. */
    public static int getScreenOrientationPortraitSensor() {
        // Same API 9 split as the landscape value, using the portrait constants.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /** Shows or hides the status bar while the view is shown. */
    public static void setSystemUiStatusBarVisible(View view, boolean visible) {
        // Below API 16 the view is not touched, so the status bar stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
