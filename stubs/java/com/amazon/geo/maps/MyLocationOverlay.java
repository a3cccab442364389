// Stand-in for the Amazon Maps API v1 (com.amazon.geo.maps, served by no registry): the user's
// location on a map view, the last fix of the device's location providers while enabled.
package com.amazon.geo.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {

    private final Context context;
    private boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
    }

    /**
     * Always answers true and starts no location updates; the library's overlay returns false when
     * no location provider can be enabled.
     */
    public boolean enableMyLocation() {
        enabled = true;
        return true;
    }

    public void disableMyLocation() {
        enabled = false;
    }

    public boolean isMyLocationEnabled() {
        return enabled;
    }

    public Location getLastFix() {
        if (!enabled) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // no right to this provider
            }
        }
        return best;
    }
}
