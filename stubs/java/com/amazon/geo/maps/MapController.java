// Stand-in for the Amazon Maps API v1 (com.amazon.geo.maps, served by no registry): moves a map
// view's centre and zoom (at once: the stand-in doesn't animate).
package com.amazon.geo.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }
}
