// Stand-in for Google Play services' maps Marker (the served maps library lacks the API the reader
// calls): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    /**
     * @return the hue of the marker's default image
     */
    public float getHue() {
        return options.icon != null ? options.icon.hue : BitmapDescriptorFactory.HUE_RED;
    }
}
