// Stand-in for Google Play services' maps BitmapDescriptorFactory (the served maps library lacks
// the API the reader calls): default markers of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_VIOLET = 270.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
