// Stand-in for Google Play services' maps LatLng (the served maps library lacks the API the reader
// calls): a point on the earth in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Both values are stored as given. The library's LatLng clamps latitude to -90..90 and wraps
     * longitude into -180..180.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
