/*
 * Action of code TYPE_MAP_GO_TO_LOCATION whose position, zoom and map type each have a setter.
 * None of the setters checks a range.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

/**
 * Moves a map to a position, zoom and map type.
 */
public class AveActionMapGoToLocation extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Until the setters run, the action targets latitude 0 and longitude 0 with zoom 0.
     */
    private double latitude;
    private double longitude;
    private float zoom;
    /**
     * Starts as STANDARD, so an action whose map type is never set still has a non-null type.
     */
    private LEMapDescription.LEMapType mapType = LEMapDescription.LEMapType.STANDARD;

    public AveActionMapGoToLocation() {
        super(TYPE_MAP_GO_TO_LOCATION);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public LEMapDescription.LEMapType getMapType() {
        return mapType;
    }

    public void setMapType(LEMapDescription.LEMapType mapType) {
        this.mapType = mapType;
    }
}
