/*
 * Holds one map pin as plain fields with getters and setters. Unset values keep Java defaults:
 * latLng, title and subTitle are null and the callout flag is false, while pinColor starts at RED.
 * The position is the LatLng type nested in LEMapDescription, which can't be changed after it is
 * made; a pin moves only by being given a new LatLng.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import java.io.Serializable;

/**
 * A pin on a map: its place, title and subtitle, colour, and whether its callout shows.
 */
public class MapAnnotationDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private LEMapDescription.LatLng latLng;
    private String title;
    private String subTitle;
    /**
     * Defaults to RED, so a pin with no colour set still has one; setPinColor(null) is accepted
     * and stores null.
     */
    private MapPinColor pinColor = MapPinColor.RED;
    private boolean callOutShowed;

    public LEMapDescription.LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LEMapDescription.LatLng latLng) {
        this.latLng = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public MapPinColor getPinColor() {
        return pinColor;
    }

    public void setPinColor(MapPinColor pinColor) {
        this.pinColor = pinColor;
    }

    public boolean isCallOutShowed() {
        return callOutShowed;
    }

    public void setCallOutShowed(boolean callOutShowed) {
        this.callOutShowed = callOutShowed;
    }

    public enum MapPinColor {
        RED, VIOLET, GREEN
    }
}
