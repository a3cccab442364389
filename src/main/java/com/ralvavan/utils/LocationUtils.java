/*
 * Checks whether network location is available and asks it for one fix, reporting back through a
 * two-method listener. Availability is checked before requesting, and failures found while
 * starting the request are reported at once on the caller's thread.
 */
package com.ralvavan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device location from the network provider.
 */
public class LocationUtils {

    public interface GetCurrentLocationListener {

        void onGetCurrentLocation(Location location);

        void onGetCurrentLocationFailed();
    }

    public static boolean isNetworkLocationAccessible(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Asks the network provider for one location; the listener is told on the main thread.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public static void getCurrentLocationWithNetwork(Context context, final GetCurrentLocationListener listener) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This check also covers a null manager, so lm is non-null past this point.
        if (!isNetworkLocationAccessible(context)) {
            listener.onGetCurrentLocationFailed();
            return;
        }
        try {
            // A single update removes the listener after the first fix, so a location is reported
            // only once.
            lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onGetCurrentLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    listener.onGetCurrentLocationFailed();
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            listener.onGetCurrentLocationFailed();
        }
    }
}
