package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;

/**
 * Common interface for the Amazon and Google map views, so callers can use either one.
 */
public interface MapProvider {

    // Activity lifecycle callbacks:

    public void onCreate(Bundle savedInstanceState);

    /**
     * Callers relay activity lifecycle events through these methods; the Amazon implementation
     * ignores them.
     */
    public void onResume();

    public void onPause();

    public void onDestroy();

    // Utils methods:

    /**
     * Registers a listener notified when the current location changes.
     *
     * @param listener Listener receiving the new location.
     */
    public void setOnMyLocationChangeListener(MyLocationListener listener);

    /**
     * Provides the current camera location, zoom and map type, if possible.
     *
     * @return The current draw camera values, or null if it's not available.
     */
    public CameraPosition2 getCameraPosition();

    /**
     * Provides the MapView as a A {@link android.view.View}. This is practical for adding it in the hierarchy.
     *
     * @return The MapView class as a View.
     */
    public View getView();

    /**
     * Centers the current Map on the current location. Works only if location service is enabled.
     */
    public void centerOnMyLocation();

    /**
     * Checks if Geolocalisation is availabale.
     *
     * @return True if My Location service is enabled, false otherwise.
     */
    public boolean isMyLocationEnabled();

    /**
     * Map actions are of two kind: continuous (like panning the map) and discrete (like tapping).
     *
     * @param isScrollingEnabled Set this value to false to disable continuous map actions. You can
     *                           then use the object's Animate and Move functions to define what's necessary.
     */
    public void setMapGesturesSettings(boolean isScrollingEnabled, boolean isZoomingEnabled, boolean isTiltingEnabled, boolean isRotatingEnabled);

    /**
     * Controls shown over the map; implementations may ignore these settings.
     */
    public void setMapControlsSettings(boolean zoomControlsEnabled, boolean myLocationButtonEnabled, boolean compassEnable);

    /**
     * Must be called before the map is used; the Google implementation initializes the maps
     * library here.
     */
    public void initialize(Context context);

    // Map Pins methods:

    /**
     * Adds an Annotation but pin, at the given coordinates. Currently supported colors are
     * red, green and violet.
     *
     * @param latitude
     * @param longitude
     * @param title
     * @param legend
     * @param pinColor
     */
    public void addAnnotation(double latitude, double longitude, String title, String legend, MapAnnotationDescription.MapPinColor pinColor);

    // Location Methods:

    /**
     * Animates the Map to a new position, using the given zoom level.
     *
     * @param latitude
     * @param longitude
     * @param zoom
     */
    public void animateToWithZoom(double latitude, double longitude, float zoom);

    /**
     * Moves the map directly to the new geographic position thanks to its coordinates,
     * with the corresponding zoom level, the given latitude and longitude.
     *
     * @param latitude
     * @param longitude
     * @param zoom
     */
    public void moveToWithZoom(double latitude, double longitude, float zoom);

    /**
     * Sets the map type. Possible values for the new map type are :
     * Standard, Satellite, Hybrid and Terrain.
     *
     * @param mapType
     */
    public void setMapType(LEMapDescription.LEMapType mapType);

    /**
     * Sets the map geolocalisation (to be called to disable the My Location Marker on the map view).
     *
     * @param isEnabled
     * @param centerCamera
     */
    public void setGeolocalisation(boolean isEnabled, boolean centerCamera);

    /**
     * Registers a listener notified when the camera changes.
     *
     * @param listener Listener indicating if camera has been changed and receiving the new values.
     */
    public void setOnCameraChangeListener(CameraChangeListener listener);

}
