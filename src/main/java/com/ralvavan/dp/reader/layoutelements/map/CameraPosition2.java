/*
 * An immutable value that carries a map camera's latitude, longitude, zoom and map type. Every
 * field is final and is set once by the constructor, so an instance never changes once it has been
 * handed on. Because it is Serializable, it can travel in an Intent extra or in saved state. The
 * fixed serialVersionUID keeps earlier serialized forms readable as long as the fields stay the
 * same.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription.LEMapType;

import java.io.Serializable;

/**
 * Where a map's camera is (latitude, longitude, zoom) and which map type it shows, whichever map
 * library draws it; handed between the inline map and its full-screen activity.
 */
public class CameraPosition2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    private final float zoom;
    private final LEMapType mapType;

    public CameraPosition2(double latitude, double longitude, float zoom, LEMapType mapType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.mapType = mapType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getZoom() {
        return zoom;
    }

    public LEMapType getMapType() {
        return mapType;
    }
}
