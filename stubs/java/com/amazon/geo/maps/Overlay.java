// Stand-in for the Amazon Maps API v1 (com.amazon.geo.maps, served by no registry): something a
// map view draws over the map.
package com.amazon.geo.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
