// Stand-in for Google Play services' GoogleMap (the served maps library lacks the API the reader
// calls: MapView.getMap and the members it names). It keeps the map type, the camera, the markers
// and the settings it is given, tells the camera listener of each move, and has its view redraw;
// it has no location layer of its own, so it knows no location.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int mapType;
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(MapView view, GoogleMapOptions options) {
        this.view = view;
        this.mapType = options.mapType;
        this.camera = options.camera != null ? options.camera : new CameraPosition.Builder().build();
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * @return the markers on the map, in the order they were added
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Location getMyLocation() {
        // Always null here, even after setMyLocationEnabled(true); the real map returns the last
        // fix from its location layer.
        return null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * The stand-in's animation ends at once.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // Jumps at once and calls onFinish before returning; the real map animates, then calls
        // onFinish when the animation ends or onCancel if it is interrupted.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        // The listener is stored but never called here, because this map gets no location updates.
        myLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }
}
