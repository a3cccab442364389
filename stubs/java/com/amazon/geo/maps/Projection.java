// Stand-in for the Amazon Maps API v1 (com.amazon.geo.maps, served by no registry): where a point
// is on a map view, 256 pixels for the earth's width at zoom 0 and twice as many at each level.
package com.amazon.geo.maps;

import android.graphics.Point;

public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint center = mapView.getMapCenter();
        double scale = 256 * Math.pow(2, mapView.getZoomLevel()) / 360e6;
        out.x = (int) (mapView.getWidth() / 2 + (point.getLongitudeE6() - center.getLongitudeE6()) * scale);
        out.y = (int) (mapView.getHeight() / 2 - (point.getLatitudeE6() - center.getLatitudeE6()) * scale);
        return out;
    }
}
