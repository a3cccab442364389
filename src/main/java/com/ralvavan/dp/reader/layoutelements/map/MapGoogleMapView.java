/*
 * Adapts a Google Maps MapView to the MapProvider interface. The constructor sets the initial
 * camera target, zoom and normal map type through GoogleMapOptions. Each method fetches the
 * GoogleMap again with getMap() into the map field before using it, so no call depends on an
 * earlier one having run. Location comes from the map's my-location layer and falls back to the
 * LocationManager's last known fix. Camera changes are reported as CameraPosition2 values, whose
 * map type is mapped back from the Google constants.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription.LEMapType;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription.MapPinColor;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The Class MapGoogleMapView.
 */
@SuppressLint("ViewConstructor")
public class MapGoogleMapView extends MapView implements MapProvider {

    /**
     * The _map.
     */
    private GoogleMap map;

    /**
     * The marker options.
     */
    private MarkerOptions _markersOptions;

    /**
     * Most recent fix found by getMyLocation or centerOnMyLocation; it is overwritten on each call
     * and may be null.
     */
    private Location lastLocation;

    /**
     * Snapshot from the latest getCameraPosition call; the camera listener also passes this value
     * on.
     */
    private CameraPosition2 cameraPosition;

    /**
     * The is geolocalisation enabled.
     */
    private boolean _isGeolocalisationEnabled = false;

    /**
     * The initial zoom is an int here, while the later camera calls take a float.
     */
    public MapGoogleMapView(Context context, double latitude, double longitude, int zoom) {
        super(context, new GoogleMapOptions()
                .mapType(GoogleMap.MAP_TYPE_NORMAL)
                .camera(new CameraPosition.Builder()
                        .zoom(zoom)
                        .target(new LatLng(latitude, longitude))
                        .build()));
    }

    @Override
    public MapView getView() {
        return (MapView) this;
    }

    @Override
    public void setMapType(LEMapType mapType) {

        map = getMap();

        // A null or unmatched type leaves the current map type unchanged.
        if (mapType == LEMapType.STANDARD) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (mapType == LEMapType.SATELLITE) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (mapType == LEMapType.HYBRID) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (mapType == LEMapType.TERRAIN) {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
    }

    @Override
    public void addAnnotation(double latitude, double longitude, String title, String snippet, MapPinColor pinColor) {

        map = getMap();

        if (pinColor == MapAnnotationDescription.MapPinColor.RED) {
            _markersOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(snippet).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        } else if (pinColor == MapAnnotationDescription.MapPinColor.VIOLET) {
            _markersOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(snippet).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
        } else if (pinColor == MapAnnotationDescription.MapPinColor.GREEN) {
            _markersOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(snippet).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        }

        map.addMarker(_markersOptions);

        // Changing marker infos view when tapped
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {

                // A new info view is built for each marker shown, without the bubble background
                // used by the Amazon view.
                MapMarkerInfoWindow _infoWindow = new MapMarkerInfoWindow(getContext());

                // The info window is shown without the bubble background
                _infoWindow.setMarkers(marker.getTitle(), marker.getSnippet(), false);

                return _infoWindow;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null makes Google Maps keep its default window frame and fill it with
                // getInfoContents.
                return null;
            }
        });
    }

    @Override
    public void setGeolocalisation(boolean isEnabled, boolean cameraReset) {

        map = getMap();

        map.setMyLocationEnabled(isEnabled);

        // The second flag shows or hides the my-location button; it does not move the camera.
        map.getUiSettings().setMyLocationButtonEnabled(cameraReset);
    }

    @Override
    public void centerOnMyLocation() {

        map = getMap();

        lastLocation = getMyLocation();

        if (lastLocation != null) {
            // Zoom level 13 is used here, whatever the zoom was before.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 13));
        } else {
            Log.d("Location", "Location value is null!!!");
        }
    }

    public Location getMyLocation() {

        map = getMap();

        // Enables the my-location layer first, because map.getMyLocation can only give a fix while
        // it is on.
        if (!isMyLocationEnabled()) {
            setGeolocalisation(true, false); // enables the my-location layer so that a location can be obtained
        }

        lastLocation = map.getMyLocation();

        if (lastLocation != null) {
            return lastLocation;
        } else {
            // Fallback: the last known location from the best provider for an empty Criteria, with
            // disabled providers allowed; it can still be null.
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            // Get the name of the best provider
            String providerName = locationManager.getBestProvider(new Criteria(), false);

            // Get last known location
            lastLocation = locationManager.getLastKnownLocation(providerName);

            return lastLocation;
        }

    }

    @Override
    public boolean isMyLocationEnabled() {

        map = getMap();

        return map.isMyLocationEnabled();
    }

    @Override
    public void animateToWithZoom(double latitude, double longitude, float zoom) {

        map = getMap();

        // Both positions are cut to four decimals. For example 48.85661 and 48.85669 both become
        // 48.8566, so no animation runs if the longitudes match too.
        CameraPosition c = map.getCameraPosition();

        // Avoids unuseful refresh, with delta of 0,0001 degree for each location
        if (Math.floor(c.target.latitude * 10000) / 10000 != Math.floor(latitude * 10000) / 10000 || Math.floor(c.target.longitude * 10000) / 10000 != Math.floor(longitude * 10000) / 10000) {

            // Scrolling is switched off during the animation; onFinish turns scrolling back on,
            // and onCancel turns all gestures on.
            map.getUiSettings().setScrollGesturesEnabled(false);

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom), new GoogleMap.CancelableCallback() {

                // Setting back the animation of camera for the Map
                @Override
                public void onFinish() {
                    map.getUiSettings().setScrollGesturesEnabled(true);
                }

                // Canceling the animation of camera for the Map
                @Override
                public void onCancel() {
                    map.getUiSettings().setAllGesturesEnabled(true);
                }
            });
        }

    }

    @Override
    public void moveToWithZoom(double latitude, double longitude, float zoom) {
        map = getMap();
        // Jumps at once, with no animation and no check against the current position.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }

    @Override
    public void setMapGesturesSettings(boolean scrollEnabled, boolean zoomEnabled, boolean compassEnable, boolean rotateEnabled) {

        map = getMap();

        // The first argument drives zoom gestures, the second rotation, the third scrolling and
        // the fourth tilt.
        map.getUiSettings().setZoomGesturesEnabled(scrollEnabled);

        map.getUiSettings().setRotateGesturesEnabled(zoomEnabled);

        map.getUiSettings().setScrollGesturesEnabled(compassEnable);

        map.getUiSettings().setTiltGesturesEnabled(rotateEnabled);
    }

    @Override
    public void setMapControlsSettings(boolean ZoomControlsEnabled, boolean myLocationButtonEnabled, boolean compassEnable) {

        map = getMap();

        map.getUiSettings().setZoomControlsEnabled(ZoomControlsEnabled);

        map.getUiSettings().setCompassEnabled(compassEnable);

        map.getUiSettings().setMyLocationButtonEnabled(myLocationButtonEnabled);
    }

    @Override
    public CameraPosition2 getCameraPosition() {

        map = getMap();

        // Stays null when the map type is none of the four known Google types.
        LEMapType mapType = null;

        if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mapType = LEMapType.STANDARD;
        } else if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            mapType = LEMapType.SATELLITE;
        } else if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            mapType = LEMapType.HYBRID;
        } else if (map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
            mapType = LEMapType.TERRAIN;
        }

        // Latitude, longitude and zoom are read from the camera target; the result is also kept in
        // cameraPosition.
        cameraPosition = new CameraPosition2(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, map.getCameraPosition().zoom, mapType);

        return cameraPosition;
    }

    @Override
    public void setOnMyLocationChangeListener(final MyLocationListener listener) {

        map = getMap();

        // GoogleMap keeps a single listener of this kind, so this call replaces any earlier one.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                listener.onMyLocationChanged(location);
            }
        });
    }

    @Override
    public void setOnCameraChangeListener(final CameraChangeListener listener) {

        map = getMap();

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {

                // The position argument is not used; getCameraPosition builds a new snapshot that
                // also carries the map type.
                listener.onCameraChanged(getCameraPosition());
            }
        });
    }

    @Override
    public void initialize(Context context) {
        try {
            // Any exception here is printed and not rethrown, so callers cannot tell whether
            // initialization failed.
            MapsInitializer.initialize(getContext());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
