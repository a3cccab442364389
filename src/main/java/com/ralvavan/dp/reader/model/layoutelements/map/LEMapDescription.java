/*
 * Describes a map element as mutable fields for the reader to consume. Map type, zoom and pan have
 * non-null defaults, while the start position and the three button images stay null until set.
 * Pins and toolbar items live in lists created here and filled through their getters. Three nested
 * types carry the values: LatLng and MapPosition are immutable holders built by constructor, and
 * the two enums name map types and toolbar entries.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A map: its type and start position, whether it zooms and pans, its pins, the items of its
 * toolbar, and the images of its buttons (toolbar, full screen, leave full screen).
 */
public class LEMapDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults are STANDARD, with zoom and pan on, so a description with nothing set still gives a
     * usable map; startPosition has no default and is null.
     */
    private LEMapType mapType = LEMapType.STANDARD;
    private MapPosition startPosition;
    private boolean zoomEnabled = true;
    private boolean panEnabled = true;
    private List<MapAnnotationDescription> annotations = new ArrayList<MapAnnotationDescription>();
    /**
     * Toolbar entries are kept in insertion order and duplicates aren't prevented.
     */
    private List<LEMapItems> toolBarItems = new ArrayList<LEMapItems>();
    private LEImageDescription toolBarImageButton;
    private LEImageDescription imageButtonFullScreen;
    private LEImageDescription imageButtonQuitFullScreen;

    public LEMapType getMapType() {
        return mapType;
    }

    public void setMapType(LEMapType mapType) {
        this.mapType = mapType;
    }

    public MapPosition getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(MapPosition startPosition) {
        this.startPosition = startPosition;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public boolean isPanEnabled() {
        return panEnabled;
    }

    public void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    public List<MapAnnotationDescription> getAnnotations() {
        return annotations;
    }

    public List<LEMapItems> getToolBarItems() {
        return toolBarItems;
    }

    public LEImageDescription getToolBarImageButton() {
        return toolBarImageButton;
    }

    public void setToolBarImageButton(LEImageDescription toolBarImageButton) {
        this.toolBarImageButton = toolBarImageButton;
    }

    public LEImageDescription getImageButtonFullScreen() {
        return imageButtonFullScreen;
    }

    public void setImageButtonFullScreen(LEImageDescription imageButtonFullScreen) {
        this.imageButtonFullScreen = imageButtonFullScreen;
    }

    public LEImageDescription getImageButtonQuitFullScreen() {
        return imageButtonQuitFullScreen;
    }

    public void setImageButtonQuitFullScreen(LEImageDescription imageButtonQuitFullScreen) {
        this.imageButtonQuitFullScreen = imageButtonQuitFullScreen;
    }

    public enum LEMapType {
        STANDARD, SATELLITE, HYBRID, TERRAIN
    }

    /**
     * Shares four constant names with LEMapType but is a separate enum, so LEMapItems.SATELLITE is
     * not equal to LEMapType.SATELLITE.
     */
    public enum LEMapItems {
        GEOLOCALISATION, GO_TO_ORIGIN, STANDARD, SATELLITE, HYBRID, TERRAIN
    }

    /**
     * A point on the earth.
     */
    public static class LatLng implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Both values are final and accepted unchecked, so an out-of-range latitude or longitude
         * is stored as given.
         */
        private final double latitude;
        private final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * Where a map looks: a point and a zoom.
     */
    public static class MapPosition implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Fixed at construction; latLng may be null, and zoom is stored without any range check.
         */
        private final LatLng latLng;
        private final float zoom;

        public MapPosition(LatLng latLng, float zoom) {
            this.latLng = latLng;
            this.zoom = zoom;
        }

        public LatLng getLatLng() {
            return latLng;
        }

        public float getZoom() {
            return zoom;
        }
    }
}
