// Stand-in for Google Play services' maps BitmapDescriptor (the served maps library lacks the API
// the reader calls): a marker's image, here the hue of a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
