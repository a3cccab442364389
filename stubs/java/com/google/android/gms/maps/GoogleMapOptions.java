// Stand-in for Google Play services' GoogleMapOptions (the served maps library lacks the API the
// reader calls): the map type and camera a map view starts with.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {

    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    CameraPosition camera;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
