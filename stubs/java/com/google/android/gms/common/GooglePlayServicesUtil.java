// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not
// served by Maven Central). The stand-in services (this package and gms.gcm) are part of the app,
// so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * Always SUCCESS here, unlike the real device check.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
