package com.ralvavan.dp.reader.layoutelements.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.MyLocationOverlay;
import com.amazon.geo.maps.OverlayItem;
import com.amazon.geo.maps.Projection;
import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription.LEMapType;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription.MapPinColor;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * The Class MapAmazonMapView.
 */
@SuppressLint("ViewConstructor")
public class MapAmazonMapView extends MapView implements MapProvider {

    /**
     * The controller.
     */
    private MapController _controller = getController();

    /**
     * The my location overlay.
     */
    private MyLocationOverlay myLocationOverlay = new MyLocationOverlay(getContext(), this);

    /**
     * Customized red pins for the map
     */
    private PinOverlay redPins;

    /**
     * Customized violet pins for the map
     */
    private PinOverlay violetPins;

    /**
     * Customized green pins for the map
     */
    private PinOverlay greenPins;

    /**
     * A pending item of a pin which needs to be displayed.
     */
    private OverlayItem pendingItem;

    /**
     * The listener currently registered for location updates.
     */
    private LocationListener locationListener;

    /**
     * Zoom controls are turned on and the view is made clickable so pins and the map respond to
     * taps.
     */
    public MapAmazonMapView(Context context, String apiKey) {
        super(context, apiKey);
        setBuiltInZoomControls(true);
        displayZoomControls(true);
        setClickable(true);

        // Pin overlays are inserted below the last overlay currently on the map
        redPins = new PinOverlay(getResources().getDrawable(EngineResources.DrawableIds.afdpreaderengine_marker_red), Math.max(getOverlays().size() - 1, 0));
        // Each overlay records the index at which it is inserted later; with no overlays yet the
        // index is 0, with three it is 2.
        violetPins = new PinOverlay(getResources().getDrawable(EngineResources.DrawableIds.afdpreaderengine_marker_purple), Math.max(getOverlays().size() - 1, 0));
        greenPins = new PinOverlay(getResources().getDrawable(EngineResources.DrawableIds.afdpreaderengine_marker_green), Math.max(getOverlays().size() - 1, 0));
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return super.onTrackballEvent(event);
    }

    @Override
    public View getView() {
        return (View) this;
    }

    @Override
    public void setMapType(LEMapType mapType) {
        if (mapType == LEMapType.STANDARD) {

            this.setSatellite(false);

        } else if (mapType == LEMapType.SATELLITE) {

            this.setSatellite(true);

        } else if (mapType == LEMapType.HYBRID) {

            // Hybrid and terrain fall back to satellite, since this view only switches between
            // street and satellite imagery.
            this.setSatellite(true);

        } else if (mapType == LEMapType.TERRAIN) {

            this.setSatellite(true);
        }

    }

    @Override
    public void addAnnotation(double latitude, double longitude, String title, String snippet, MapPinColor pinColor) {
        // Coordinates are stored as integer micro-degrees; 48.8566 becomes 48856600.
        GeoPoint point = new GeoPoint(toE6(latitude), toE6(longitude));
        pendingItem = new OverlayItem(point, title, snippet);

        if (pinColor == MapAnnotationDescription.MapPinColor.RED) {
            addPendingItem(redPins);
        } else if (pinColor == MapAnnotationDescription.MapPinColor.VIOLET) {
            addPendingItem(violetPins);
        } else if (pinColor == MapAnnotationDescription.MapPinColor.GREEN) {
            addPendingItem(greenPins);
        }
    }

    private void addPendingItem(PinOverlay pins) {
        pins.addItem(pendingItem);
        // The overlay is added to the map only once, on the first pin of its color.
        if (!getOverlays().contains(pins)) {
            getOverlays().add(pins.getIndex(), pins);
        }
    }

    @Override
    public void setGeolocalisation(boolean isEnabled, boolean cameraReset) {
        if (isEnabled) {
            myLocationOverlay.enableMyLocation();
            // The location overlay is added each time geolocation is enabled; disabling stops
            // updates but leaves the overlay in the list.
            getOverlays().add(myLocationOverlay);
        } else {
            myLocationOverlay.disableMyLocation();
        }
    }

    public Location getMyLocation() {
        // Returns null until the overlay has obtained a fix.
        return myLocationOverlay.getLastFix();
    }

    @Override
    public void centerOnMyLocation() {
        Location myLocation = getMyLocation();

        if (myLocation != null) {
            double currentLatitude = myLocation.getLatitude();
            double currentLongitude = myLocation.getLongitude();

            GeoPoint currentGeoPoint = new GeoPoint(toE6(currentLatitude), toE6(currentLongitude));
            _controller.animateTo(currentGeoPoint);

            // Zoom level 17 is fixed here, closer than the 13 used by the Google implementation.
            _controller.setZoom(17);
        } else {
            Log.d("Location", "Location value is null!!!");
        }
    }

    @Override
    public boolean isMyLocationEnabled() {
        return myLocationOverlay.isMyLocationEnabled();
    }

    @Override
    public void animateToWithZoom(double latitude, double longitude, float zoom) {

        GeoPoint newGeoPoint = new GeoPoint(toE6(latitude), toE6(longitude));

        _controller.animateTo(newGeoPoint);
        // The zoom is truncated to an integer, so 12.9 becomes 12.
        _controller.setZoom((int) zoom);
    }

    public void animateToLocation(double latitude, double longitude) {
        GeoPoint newGeoPoint = new GeoPoint(toE6(latitude), toE6(longitude));

        _controller.animateTo(newGeoPoint);
    }

    @Override
    public void moveToWithZoom(double latitude, double longitude, float zoom) {

        GeoPoint newGeoPoint = new GeoPoint(toE6(latitude), toE6(longitude));

        // Animates rather than jumping, so this behaves like animateToWithZoom.
        _controller.animateTo(newGeoPoint);
        _controller.setZoom((int) zoom);
    }

    /*
     * Converts latitudes and longitudes to the E6 Representation
     */
    private int toE6(double param) {
        // Truncates toward zero; 2.0000019 gives 2000001.
        return (int) (param * 1e6);
    }

    /*
     * Converts latitudes and longitudes from the E6 Representation to the double coordinate system
     */
    private double fromE6(int param) {
        // Inverse of toE6; 48856600 gives 48.8566.
        return param / 1e6;
    }

    /**
     * Lifecycle callbacks are no-ops except onDestroy, which stops location updates; the hosting
     * activity drives this map view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        if (locationListener != null) {
            ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * A colored pin overlay for the map.
     */
    public class PinOverlay extends ItemizedOverlay<OverlayItem> {

        /**
         * This ArrayList stores pins.
         */
        private ArrayList<OverlayItem> _items = new ArrayList<OverlayItem>();
        /**
         * The index where pins will be placed.
         */
        private int _index;
        /**
         * The pin custom drawable.
         */
        private Drawable _marker;
        /**
         * The Pin Info Window.
         */
        private MapMarkerInfoWindow _infoWindow;
        /**
         * The layout containing the Pin Info Window.
         */
        private LinearLayout _infoLayout;
        /**
         * Info Shown.
         */
        private boolean infoShown;

        /**
         * boundCenterBottom anchors the marker image at its bottom center on the point.
         */
        public PinOverlay(Drawable marker, int index) {
            super(boundCenterBottom(marker));
            _index = index;
            _marker = marker;
            infoShown = false;
        }

        /**
         * @return the index where pins will be placed.
         */
        public int getIndex() {
            return _index;
        }

        @Override
        protected OverlayItem createItem(int index) {
            return _items.get(index);
        }

        @Override
        public int size() {
            return _items.size();
        }

        /**
         * @param point Add pin to representative list
         */
        public void addItem(OverlayItem point) {
            _items.add(point);
            // populate must follow every change to the list so the overlay re-reads size and
            // createItem.
            populate();
        }

        /**
         * Method invoked on a Map tap.
         *
         * @param point The coordinates.
         * @param mapView The touched MapView.
         */
        @Override
        public boolean onTap(GeoPoint point, MapView mapView) {
            // Points are compared by reference, so a tap position never matches a stored pin point
            // and any open window is closed.
            for (OverlayItem marker : _items) {
                // The info window is closed when the pin is tapped twice, or when another pin is tapped, or when the map is tapped
                if (marker.getPoint() != point && _infoLayout != null && infoShown) {
                    infoShown = false;
                    ((MapView) getView()).removeView(_infoLayout);
                    // Zoom controls are restored when the info window is removed.
                    setBuiltInZoomControls(true);
                    displayZoomControls(true);
                }
            }
            return super.onTap(point, mapView);
        }

        /**
         * Method invoked on a Pin tap
         *
         * @param index Represents the index of the OverlayItem which was tapped.
         */
        @Override
        protected boolean onTap(int index) {
            // Marks the window open so the next map tap removes it.
            infoShown = true;

            // Get the element
            final OverlayItem item = createItem(index);

            final Projection projectionModel = getProjection();
            final Point coord = new Point();
            // Fills coord with the screen position of the pin.
            projectionModel.toPixels(item.getPoint(), coord);

            _infoWindow = new MapMarkerInfoWindow(getContext());

            _infoWindow.setMarkers(((OverlayItem) item).getTitle(), ((OverlayItem) item).getSnippet(), /* hasBubble */true);

            _infoLayout = new LinearLayout(getContext());
            // Center LinearLayout
            _infoLayout.setGravity(Gravity.CENTER);
            _infoLayout.addView(_infoWindow);

            // The window is half the display width; its offsets use the info window size, which is
            // still 0 before layout.
            Point p = DeviceUtils.getDisplaySize(getContext());
            // Configure default settings
            MapView.LayoutParams layoutParams =
                    new MapView.LayoutParams(p.x / 2, LinearLayout.LayoutParams.WRAP_CONTENT, item.getPoint(), (_infoWindow.getWidth() / 2), _infoWindow.getHeight() - _marker.getBounds().height(), Gravity.BOTTOM | Gravity.CENTER);

            // Show the info window at the pin position
            ((MapView) getView()).addView(_infoLayout, layoutParams);

            // Center map when displaying Pin information
            animateToLocation(fromE6(item.getPoint().getLatitudeE6()), fromE6(item.getPoint().getLongitudeE6()));

            // The base class handles focus after the window is added.
            return super.onTap(index);
        }

    }// ~Pinoverlay

    /**
     * Gesture settings are not applied by this implementation.
     */
    @Override
    public void setMapGesturesSettings(boolean scrollEnabled, boolean zoomEnabled, boolean tiltEnabled, boolean rotateEnabled) {
        // TODO NOT AVAILABLE with Amazon Maps, not done yet.

    }

    @Override
    public void setMapControlsSettings(boolean ZoomControlsEnabled, boolean myLocationButtonEnabled, boolean compassEnable) {
        // TODO NOT AVAILABLE with Amazon Maps, not done yet.

    }

    /**
     * Always null here; callers must handle a missing camera position.
     */
    @Override
    public CameraPosition2 getCameraPosition() {
        // TODO NOT AVAILABLE with Amazon Maps, not done yet.
        return null;
    }

    @Override
    public void setOnMyLocationChangeListener(final MyLocationListener listener) {
        // Acquire a reference to the system Location Manager
        LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);

        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        locationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                listener.onMyLocationChanged(location);
            }
        };

        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(locationManager.getBestProvider(new Criteria(), false), 0, 0, locationListener);
    }

    @Override
    public void setOnCameraChangeListener(CameraChangeListener listener) {
        // TODO NOT AVAILABLE with Amazon Maps, not done yet.

    }

    @Override
    public void initialize(Context context) {
        // Nothing to initialize.
    }
}
