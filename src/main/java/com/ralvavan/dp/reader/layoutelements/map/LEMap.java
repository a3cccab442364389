/*
 * Embeds an interactive map as a layout element. At construction it picks one of three forms: a
 * Google map view, an Amazon map view that is built only in fullscreen, or a static fallback
 * panel. The choice depends on Play Services state, OpenGL ES 2.0 support, granted permissions and
 * whether the Amazon map class can be loaded. The constructor runs these checks and builds the
 * shared buttons; onPreload then creates or restores the map, applies the description through
 * setupMapView and fills the popup toolbar. onStart and onUnload add and remove the child views,
 * the pause, resume and destroy hooks forward to the map provider, and the fullScreen flag decides
 * which buttons appear and where the map state comes from.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription.LEMapItems;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription.LEMapType;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription.MapPinColor;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LEMap extends LayoutElement<LEMapDescription> {
    // *****************************************************************
    // ************************* CONSTANTS *****************************
    // *****************************************************************

    private static final String TAG = "LEMAP";

    /**
     * Margin in dp between the element's top-left edges and the buttons placed there.
     */
    private static final int MAP_PADDING_DP = 3;
    /**
     * Maximum toolbar button width in dp, used only when the description lists no toolbar items;
     * otherwise the screen width is split evenly among the listed items.
     */
    private static final int MAX_WIDTH_NO_TOOLBAR_ITEMS = 300;
    /**
     * Top margin in dp for the in-page fullscreen button: the menu button starts at 3 dp and is 50
     * dp tall, so it ends at 53 dp, and 56 dp leaves a 3 dp gap below it.
     */
    private static final int FULL_SCREEN_BUTTON_OFFSET_DP = 56;
    /**
     * Width and height in dp of the square menu, fullscreen and quit-fullscreen buttons.
     */
    private static final int BUTTON_SIZE_DP = 50;

    // *****************************************************************
    // ************************* ATTRIBUTES ****************************
    // *****************************************************************

    private LinearLayout toolBarLayout;
    /**
     * Null until a map is created: set in the constructor when Google maps are usable, or in
     * onPreload for an Amazon map in fullscreen. Every lifecycle method checks that same condition
     * before touching it.
     */
    private MapProvider mapView;
    /**
     * Holds toolBarLayout and is shown anchored on the menu button; each toolbar action dismisses
     * it.
     */
    private ArrowPopup popup;
    private ImageView menuButton;
    private ImageView fullScreenButton;
    private ImageView quitFullScreenButton;
    /**
     * Starts disabled with a waiting label on every toolbar rebuild and is enabled by the location
     * listener once a location arrives.
     */
    private Button geolocalisationButton;
    /**
     * Enabled by the camera listener only while the camera is away from the description's start
     * position.
     */
    private Button goToOriginButton;
    private Button standardButton;
    private Button satelliteButton;
    private Button hybridButton;
    private Button terrainButton;
    /**
     * Created with the field, so getEventWellListener never returns null.
     */
    private LEMapGestureHandler eventWellListener = new LEMapGestureHandler(this);
    /**
     * Screen size in pixels, refreshed on configuration change; its width sizes the popup and the
     * toolbar buttons.
     */
    private Point displaySize;
    /**
     * Decided once in initialize; Amazon is only probed when Google is unavailable, so at most one
     * of these two flags is true.
     */
    private boolean googleMapAvailable = false;
    private boolean amazonMapAvailable = false;
    /**
     * True when hosted by the fullscreen activity; it must be set before onPreload because it
     * picks the map source, the buttons shown and the lifecycle guards.
     */
    private boolean fullScreen = false;
    private FrameLayout fallbackLayout;
    /**
     * Instance state from the fullscreen activity, handed to the Google map's onCreate in
     * fullscreen mode; it is null when that activity starts fresh.
     */
    private Bundle savedMapState;
    private CameraChangeListener cameraChangeListener;
    private MyLocationListener myLocationListener;
    /**
     * True only when both the package-specific maps permission and the Google services read
     * permission are granted.
     */
    private boolean hasMapsPermission;
    /**
     * True when either coarse or fine location is granted; it gates every geolocation call and the
     * geolocation toolbar item.
     */
    private boolean hasLocationPermission;


    // *****************************************************************
    // *************************** METHODS *****************************
    // *****************************************************************

    public LEMap(Context context) {
        super(context);
        // Read before initialize, because createMenuButton sizes the popup from this width.
        displaySize = DeviceUtils.getDisplaySize(getContext());
        initialize();
    }

    private void initialize() {
        // Check for permissions
        hasMapsPermission = hasPermission(getContext().getApplicationContext().getPackageName() + ".permission.MAPS_RECEIVE");
        hasMapsPermission = hasMapsPermission && hasPermission("com.google.android.providers.gsf.permission.READ_GSERVICES");
        hasLocationPermission = hasPermission("android.permission.ACCESS_COARSE_LOCATION");
        hasLocationPermission = hasLocationPermission || hasPermission("android.permission.ACCESS_FINE_LOCATION");

        // checking if Google Play is available first
        int state = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        // A Google map needs all three: Play Services reporting SUCCESS, OpenGL ES 2.0 and the
        // maps permissions; any other result falls through to the Amazon probe.
        if (state == ConnectionResult.SUCCESS) {
            // If available check for OpenGl ES 2.0 support and for Map Permission
            if (supportsOpenGlEs2() && hasMapsPermission) {
                googleMapAvailable = true;
            } else {
                Log.d(TAG, "Open GL ES 2.0 was not found on device or _hasPermission == " + hasMapsPermission);
            }
        } else {
            Log.d(TAG, "Google Play Service is not available");
        }
        // Amazon Maps check
        try {
            if (!googleMapAvailable) {
                // Probes for the Amazon map class by reflection; if it is missing, the exception
                // is caught below and the flag stays false.
                Class.forName("com.amazon.geo.maps.MapView");
                amazonMapAvailable = true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Amazon Maps is not available");
        }

        //Map View
        if (googleMapAvailable) {
            // Only the Google view is built here. An Amazon view is built later in onPreload and
            // only in fullscreen; without either, the fallback panel is used.
            createGoogleMapView();
        }

        //Menu Button init
        createMenuButton();

        //Full screen Button
        createFullScreenButton();

        //QuitFull screen Button
        createQuitFullScreenButton();
    }

    /**
     * Create the Google Map view
     */
    private void createGoogleMapView() {
        // The initial camera given here is replaced by the description's start position in
        // setupMapView.
        mapView = new MapGoogleMapView(getContext(), 43.6, 3.8833, 10);
    }

    /**
     * Create the Amazon Map view
     */
    private void createAmazonMapView() {
        mapView = new MapAmazonMapView(getContext(), getResources().getString(EngineResources.StringResources.afdpreaderengine_lemap_amazon_map_api_key));
    }

    /**
     * Create the fallback view
     */
    private void createFallbackView() {
        fallbackLayout = new FrameLayout(getContext());
        fallbackLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // With the Amazon library present, the in-page element cannot show a map, so it shows a
        // light grey panel with a message and a fullscreen button that opens the Amazon fullscreen
        // activity. Otherwise it shows a darker panel with a centred error image and no way to
        // open a map.
        if (amazonMapAvailable) {
            fallbackLayout.setBackgroundColor(Color.rgb(203, 203, 203));
            TextView textView = new TextView(getContext());
            textView.setText(EngineResources.StringResources.afdpreaderengine_lemap_text_view_full_screen);
            textView.setPadding(10, 10, 10, 10);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);
            FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            tvParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(tvParams);
            // Rebuilds fullScreenButton with the bottom-right Amazon layout. onPreload calls
            // loadFullScreenButtonImage after this, so the image and click handler land on this
            // new instance.
            createFullScreenButton();
            fallbackLayout.addView(fullScreenButton);
            fallbackLayout.addView(textView);
        } else {
            fallbackLayout.setBackgroundColor(Color.rgb(176, 176, 176));
            Bitmap errorBm = BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_map_error);
            ImageView errorImageView = new ImageView(getContext());
            errorImageView.setImageBitmap(errorBm);
            FrameLayout.LayoutParams errorParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            errorParams.gravity = Gravity.CENTER;
            errorImageView.setLayoutParams(errorParams);
            fallbackLayout.addView(errorImageView);
        }
    }

    /**
     * Setup the map view from the layout element description
     */
    private void setupMapView() {
        // Provider setup runs before the other calls here, which configure the map it prepares.
        mapView.initialize(getContext());
        if (hasLocationPermission) {
            mapView.setGeolocalisation(true, false);
        }
        // Default control and gesture settings; both are overridden below with the description's
        // zoom and pan flags once the camera is placed.
        mapView.setMapControlsSettings(true, false, false);
        mapView.setMapGesturesSettings(true, false, true, false);
        mapView.setMapType(_layoutElementDescription.getMapType());

        cameraChangeListener = new CameraChangeListener() {
            @Override
            public void onCameraChanged(CameraPosition2 cameraPosition) {
                // Both coordinates are floored to four decimals before comparing, so the button
                // turns off only when the camera lies in the same 0.0001 degree cell as the start.
                // For example 43.61237 and 43.61231 both become 43.6123 and count as equal, while
                // -3.88335 becomes -3.8834.
                if ((Math.floor(cameraPosition.getLatitude() * 10000) / 10000 == Math.floor(_layoutElementDescription.getStartPosition().getLatLng().getLatitude() * 10000) / 10000) && (Math.floor(cameraPosition.getLongitude() * 10000) / 10000 == Math.floor(_layoutElementDescription.getStartPosition().getLatLng().getLongitude() * 10000) / 10000)) {
                    goToOriginButton.setEnabled(false);
                } else {
                    goToOriginButton.setEnabled(true);
                }
            }
        };
        mapView.setOnCameraChangeListener(cameraChangeListener);

        if (hasLocationPermission) {
            // Registered only with location permission; each location update enables the
            // geolocation button and swaps its waiting label for the ready one.
            myLocationListener = new MyLocationListener() {
                @Override
                public void onMyLocationChanged(Location location) {
                    geolocalisationButton.setEnabled(true);
                    geolocalisationButton.setText(EngineResources.StringResources.afdpreaderengine_lemap_btn_geolocalitaion_ok);
                }
            };
            mapView.setOnMyLocationChangeListener(myLocationListener);
        }
        // The camera starts at the description's start position, the same point the go-to-origin
        // button returns to and the camera listener compares against.
        mapView.moveToWithZoom(_layoutElementDescription.getStartPosition().getLatLng().getLatitude(), _layoutElementDescription.getStartPosition().getLatLng().getLongitude(), _layoutElementDescription.getStartPosition().getZoom());
        final boolean zoomEnabled = _layoutElementDescription.isZoomEnabled();
        final boolean panEnabled = _layoutElementDescription.isPanEnabled();
        mapView.setMapControlsSettings(zoomEnabled, false, false);
        mapView.setMapGesturesSettings(zoomEnabled, false, panEnabled, false);

        // Only annotations with a shown callout are added. A pin colour other than red, violet or
        // green matches no case, so that pin is skipped.
        for (MapAnnotationDescription annotation : _layoutElementDescription.getAnnotations()) {
            if (annotation.isCallOutShowed()) {
                final double lat = annotation.getLatLng().getLatitude();
                final double lng = annotation.getLatLng().getLongitude();
                final String title = annotation.getTitle();
                final String subTitle = annotation.getSubTitle();
                final MapPinColor color = annotation.getPinColor();
                switch (color) {
                    case RED:
                        mapView.addAnnotation(lat, lng, title, subTitle, MapPinColor.RED);
                        break;
                    case VIOLET:
                        mapView.addAnnotation(lat, lng, title, subTitle, MapPinColor.VIOLET);
                        break;
                    case GREEN:
                        mapView.addAnnotation(lat, lng, title, subTitle, MapPinColor.GREEN);
                        break;
                }
            }
        }
    }

    /**
     * Create the menu button
     */
    private void createMenuButton() {
        // The menu button and all six toolbar buttons are created once here and reused;
        // updateToolBar only resets their text, width and click handlers and re-adds them.
        menuButton = new ImageView(getContext());
        menuButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        // The popup width is fixed to the screen width at construction and is not recomputed on
        // rotation.
        popup = new ArrowPopup(getContext(), displaySize.x);
        toolBarLayout = new LinearLayout(getContext());
        toolBarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        toolBarLayout.setWeightSum(1);
        popup.setContentView(toolBarLayout);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show(menuButton);
            }
        });
        FrameLayout.LayoutParams bParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        // Places the button at the top-left corner, MAP_PADDING_DP in from the top and left edges.
        bParams.setMargins(Pixels.convertDipsToPixels(getContext(), MAP_PADDING_DP), Pixels.convertDipsToPixels(getContext(), MAP_PADDING_DP), 0, 0);
        bParams.width = Pixels.convertDipsToPixels(getContext(), BUTTON_SIZE_DP);
        bParams.height = Pixels.convertDipsToPixels(getContext(), BUTTON_SIZE_DP);
        menuButton.setLayoutParams(bParams);
        geolocalisationButton = new Button(getContext());
        goToOriginButton = new Button(getContext());
        standardButton = new Button(getContext());
        satelliteButton = new Button(getContext());
        hybridButton = new Button(getContext());
        terrainButton = new Button(getContext());
    }

    /**
     * Update the popup menu. Should be called each time the layoutelement is restored or if the orientation change
     */
    public void updateToolBar() {
        //clean
        toolBarLayout.removeAllViews();
        //update menu image

        if (_layoutElementDescription.getToolBarImageButton() != null && _layoutElementDescription.getToolBarImageButton().getFileSource() != null) {
            // The menu image is replaced only when the description gives an image file; otherwise
            // the button keeps whatever image it already had.
            Bitmap bt = BitmapFactory.decodeFile(_layoutElementDescription.getToolBarImageButton().getFileSource().getAbsoluteFilePath());
            menuButton.setImageBitmap(bt);
        }
        //Init buttons text
        int maxWidth = Pixels.convertDipsToPixels(getContext(), MAX_WIDTH_NO_TOOLBAR_ITEMS);
        if (_layoutElementDescription.getToolBarItems().size() > 0) {
            // Splits the screen width evenly across the listed items: a 1080 px wide screen with 4
            // items gives 270 px per button. The division is integer, so any remainder is dropped
            // before the round.
            maxWidth = Math.round(displaySize.x / _layoutElementDescription.getToolBarItems().size());
        }
        //Geolocalisation
        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.GEOLOCALISATION)) {
            // Without location permission the geolocation item is left out even when the
            // description lists it.
            if (hasLocationPermission) {
                geolocalisationButton.setEnabled(false);
                geolocalisationButton.setEllipsize(TextUtils.TruncateAt.END);
                geolocalisationButton.setText(EngineResources.StringResources.afdpreaderengine_lemap_btn_geolocalisation_waiting);
                geolocalisationButton.setMaxWidth(maxWidth);
                geolocalisationButton.setSingleLine();
                geolocalisationButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        popup.dismiss();
                        mapView.centerOnMyLocation();
                    }
                });
                // Zero width with weight 1 gives every added button an equal share of the row.
                toolBarLayout.addView(geolocalisationButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
        //Go to origin
        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.GO_TO_ORIGIN)) {
            goToOriginButton.setText(EngineResources.StringResources.afdpreaderengine_lemap_btn_go_to_origine);
            goToOriginButton.setMaxWidth(maxWidth);
            goToOriginButton.setEllipsize(TextUtils.TruncateAt.END);
            goToOriginButton.setSingleLine();
            goToOriginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Animates back to the start position and zoom that setupMapView first moved
                    // to; the camera listener then disables this button.
                    mapView.animateToWithZoom(_layoutElementDescription.getStartPosition().getLatLng().getLatitude(),
                            _layoutElementDescription.getStartPosition().getLatLng().getLongitude(),
                            _layoutElementDescription.getStartPosition().getZoom());
                    popup.dismiss();
                }
            });
            toolBarLayout.addView(goToOriginButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        //Standard BUTTON
        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.STANDARD)) {
            standardButton.setText(EngineResources.StringResources.afdpreaderengine_lemap_btn_maptype_standard);
            standardButton.setMaxWidth(maxWidth);
            standardButton.setEllipsize(TextUtils.TruncateAt.END);
            standardButton.setSingleLine();
            standardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mapView.setMapType(LEMapType.STANDARD);
                    popup.dismiss();
                }
            });
            toolBarLayout.addView(standardButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        //SATELLITE BUTTON
        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.SATELLITE)) {
            satelliteButton.setText(EngineResources.StringResources.afdpreaderengine_lemap_btn_maptype_satellite);
            satelliteButton.setMaxWidth(maxWidth);
            satelliteButton.setEllipsize(TextUtils.TruncateAt.END);
            satelliteButton.setSingleLine();
            satelliteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mapView.setMapType(LEMapType.SATELLITE);
                    popup.dismiss();
                }
            });
            toolBarLayout.addView(satelliteButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        //Hybrid BUTTON
        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.HYBRID)) {
            hybridButton.setText(EngineResources.StringResources.afdpreaderengine_lemap_btn_maptype_hybrid);
            hybridButton.setMaxWidth(maxWidth);
            hybridButton.setEllipsize(TextUtils.TruncateAt.END);
            hybridButton.setSingleLine();
            hybridButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mapView.setMapType(LEMapType.HYBRID);
                    popup.dismiss();
                }
            });
            // For Amazon we only add the Hybrid option if the satellite option isn't set
            if (!amazonMapAvailable
                    || (amazonMapAvailable && !_layoutElementDescription.getToolBarItems().contains(LEMapItems.SATELLITE))) {
                // With the Amazon map, hybrid is dropped when satellite is listed. For items
                // [SATELLITE, HYBRID, TERRAIN], Amazon shows only satellite while Google shows all
                // three. maxWidth still counts the dropped items.
                toolBarLayout.addView(hybridButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
        //Terrain BUTTON
        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.TERRAIN)) {
            terrainButton.setText(EngineResources.StringResources.afdpreaderengine_lemap_btn_maptype_terrain);
            terrainButton.setMaxWidth(maxWidth);
            terrainButton.setEllipsize(TextUtils.TruncateAt.END);
            terrainButton.setSingleLine();
            terrainButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mapView.setMapType(LEMapType.TERRAIN);
                    popup.dismiss();
                }
            });
            // For Amazon we only add the terrain option if the satellite and hybrid options aren't set
            if (!amazonMapAvailable
                    || (amazonMapAvailable
                    && !_layoutElementDescription.getToolBarItems().contains(LEMapItems.SATELLITE)
                    && !_layoutElementDescription.getToolBarItems().contains(LEMapItems.HYBRID))
                    ) {
                // Terrain is kept for Amazon only when neither satellite nor hybrid is listed, so
                // [HYBRID, TERRAIN] yields hybrid alone and [STANDARD, TERRAIN] yields both.
                toolBarLayout.addView(terrainButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    /**
     * Create the full screen button
     */
    private void createFullScreenButton() {
        fullScreenButton = new ImageView(getContext());
        fullScreenButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        // With the Amazon library the button is pinned bottom-right, for use inside the fallback
        // panel; otherwise it sits at the top-left below the menu button.
        if (amazonMapAvailable) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), BUTTON_SIZE_DP), Pixels.convertDipsToPixels(getContext(), BUTTON_SIZE_DP), Gravity.BOTTOM | Gravity.RIGHT);
            fullScreenButton.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams fsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
            fsParams.width = Pixels.convertDipsToPixels(getContext(), BUTTON_SIZE_DP);
            fsParams.height = Pixels.convertDipsToPixels(getContext(), BUTTON_SIZE_DP);
            // The FULL_SCREEN_BUTTON_OFFSET_DP top margin places it under the menu button.
            fsParams.setMargins(Pixels.convertDipsToPixels(getContext(), MAP_PADDING_DP), Pixels.convertDipsToPixels(getContext(), FULL_SCREEN_BUTTON_OFFSET_DP), 0, 0);
            fullScreenButton.setLayoutParams(fsParams);
        }
    }

    /**
     * Load the image for the full screen button. Should be called each time the layoutelement is restored or if the orientation change
     */
    private void loadFullScreenButtonImage() {
        Bitmap defaultBt;
        // A custom image is used only for Google maps and only when the description gives a file;
        // the Amazon case always uses the built-in drawable.
        if (!amazonMapAvailable && _layoutElementDescription.getImageButtonFullScreen() != null && _layoutElementDescription.getImageButtonFullScreen().getFileSource() != null) {
            defaultBt = BitmapFactory.decodeFile(_layoutElementDescription.getImageButtonFullScreen().getFileSource().getAbsoluteFilePath());
        } else {
            defaultBt = BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_map_fullscreen_btn);
        }
        fullScreenButton.setImageBitmap(defaultBt);
        // The click handler is attached here rather than at creation, so it also covers the button
        // rebuilt by createFallbackView.
        fullScreenButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startFullscreen();
            }
        });
    }

    /**
     * Create the quit full screen button.
     */
    private void createQuitFullScreenButton() {
        quitFullScreenButton = new ImageView(getContext());

        quitFullScreenButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());

        FrameLayout.LayoutParams fsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        // Placed at the left edge with a top margin of BUTTON_SIZE_DP.
        fsParams.setMargins(Pixels.convertDipsToPixels(getContext(), MAP_PADDING_DP), Pixels.convertDipsToPixels(getContext(), BUTTON_SIZE_DP), 0, 0);
        fsParams.width = Pixels.convertDipsToPixels(getContext(), BUTTON_SIZE_DP);
        fsParams.height = Pixels.convertDipsToPixels(getContext(), BUTTON_SIZE_DP);
        quitFullScreenButton.setLayoutParams(fsParams);
    }

    /**
     * Load the image for the quit full screen button. Should be called each time the layoutelement is restored or if the orientation change.
     */
    private void loadQuitFullScreenButtonImage() {
        Bitmap image;
        // Same rule as the fullscreen button image, falling back to the same built-in drawable.
        if (!amazonMapAvailable && _layoutElementDescription.getImageButtonQuitFullScreen() != null && _layoutElementDescription.getImageButtonQuitFullScreen().getFileSource() != null) {
            image = BitmapFactory.decodeFile(_layoutElementDescription.getImageButtonQuitFullScreen().getFileSource().getAbsoluteFilePath());
        } else {
            image = BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_map_fullscreen_btn);
        }
        quitFullScreenButton.setImageBitmap(image);
    }

    // *****************************************************************
    // ******************** START/STOP METHODS *************************
    // *****************************************************************

    public void onPreload() {
        // There are three outcomes: a Google map created from saved or intent state, an Amazon map
        // in fullscreen only, or the fallback panel. The toolbar and both button images are loaded
        // in every case before the state is marked Loaded.
        if (googleMapAvailable) {
            if (fullScreen) {
                // In fullscreen mode, the map is created from the saved bundle :
                mapView.onCreate(savedMapState);
                // savedMapState comes from setBundle and is null when the fullscreen activity
                // starts fresh.
                setupMapView();
            } else {
                // Posted through the SafeHandler and awaited
                SafeHandler.getInstance().postAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // Reuse the map bundle stored in the activity intent, creating it if missing :
                        Bundle bundle = ((Activity) getContext()).getIntent().getBundleExtra("GOOGLEMAPS");
                        // The bundle is kept in the host activity's intent under GOOGLEMAPS, so
                        // later preloads in that activity pass the same bundle instead of a new
                        // empty one.
                        if (bundle == null) {
                            bundle = new Bundle();
                            ((Activity) getContext()).getIntent().putExtra("GOOGLEMAPS", bundle);
                        }
                        mapView.onCreate(bundle);
                        setupMapView();

                    }
                });
            }
        } else if (amazonMapAvailable && fullScreen) {
            createAmazonMapView();
            setupMapView();
        } else {
            // No mapView exists in this case. onStart adds only the fallback panel, not the menu
            // button, so the toolbar actions that use mapView cannot be opened.
            createFallbackView();
        }
        updateToolBar();//Update the toolbar with the available items
        loadFullScreenButtonImage();
        loadQuitFullScreenButtonImage();
        // Reported only after the toolbar and button images are ready.
        setLoadContentState(Status.LoadState.Loaded);
    }

    public void onLoad() {

    }

    public void onActivityResume() {
        super.onActivityResume();
        // The guard matches exactly the cases in which mapView was created.
        if (googleMapAvailable || (amazonMapAvailable && fullScreen)) {
            mapView.onResume();
            // Location is turned off in the pause hooks, so it is turned back on here when
            // permitted.
            if (hasLocationPermission && !mapView.isMyLocationEnabled()) {
                mapView.setGeolocalisation(true, false);
            }
        }
    }

    public void onActivityPause() {
        super.onActivityPause();
        if (googleMapAvailable || (amazonMapAvailable && fullScreen)) {
            mapView.onPause();
            // Location stays off while paused and is re-enabled in onActivityResume or onStart.
            if (hasLocationPermission && mapView.isMyLocationEnabled()) {
                // disables the user location
                mapView.setGeolocalisation(false, false);
            }
        }
    }

    public void onStart() {
        // Child views are added here and removed in onUnload, so each start rebuilds the element's
        // view tree from the objects built earlier.
        if (googleMapAvailable || (amazonMapAvailable && fullScreen)) {
            // on recree les controles supprimes lors du onUnload
            addView(mapView.getView());
            addView(menuButton);
            // Fullscreen shows the quit button in place of the fullscreen button.
            if (fullScreen) {
                addView(quitFullScreenButton); //Affichage du btn de sortie de fullscreen
            } else {
                addView(fullScreenButton); //Affichage du btn de fullscreen si la map n'est pas deja en fullscreen
                // The in-page map is resumed here; in fullscreen, the activity's onResume drives
                // onActivityResume instead.
                mapView.onResume();
            }
            if (hasLocationPermission && !mapView.isMyLocationEnabled()) {
                mapView.setGeolocalisation(true, false);
            }
        } else {
            // fallbackLayout exists here because onPreload created it under the same condition.
            addView(fallbackLayout);
        }
    }

    public void onPause() {
        if (googleMapAvailable || (amazonMapAvailable && fullScreen)) {
            mapView.onPause();
            if (hasLocationPermission && mapView.isMyLocationEnabled()) {
                // disables the user location
                mapView.setGeolocalisation(false, false);
            }
        }
    }

    public void onUnload() {
        if (googleMapAvailable || (amazonMapAvailable && fullScreen)) {
            // Pauses the map and closes any open toolbar popup before the views are detached.
            mapView.onPause();
            popup.dismiss();
        }
        // on supprime tous les controles de l'element
        removeAllViews();
    }

    public void onDestroy() {
        if (googleMapAvailable || (amazonMapAvailable && fullScreen)) {
            popup.dismiss();
            // Releases the map; with only the fallback panel there is nothing to release.
            mapView.onDestroy();
        }
    }

    // *****************************************************************
    // ************************* GET/SET METHODS ***********************
    // *****************************************************************

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return eventWellListener;
    }

    public void startFullscreen() {
        // Google receives the current camera so the fullscreen map opens where the user left it;
        // the Amazon activity only gets the description. Both use the extra keys and request code
        // of LEMapFullScreenActivity.
        if (googleMapAvailable) {
            Intent intent = new Intent(getContext(), LEMapFullScreenActivity.class);
            intent.putExtra(LEMapFullScreenActivity.EXTRA_DESCRIPTION, _layoutElementDescription);
            intent.putExtra(LEMapFullScreenActivity.EXTRA_CAMERA_POSITION, mapView.getCameraPosition());
            ((Activity) getContext()).startActivityForResult(intent, LEMapFullScreenActivity.REQUEST_CODE_LEMAP);

        } else if (amazonMapAvailable) {
            final Intent intent = new Intent(getContext(), LEMapFullScreenAmazonActivity.class);
            intent.putExtra(LEMapFullScreenActivity.EXTRA_DESCRIPTION, _layoutElementDescription);
            ((Activity) getContext()).startActivityForResult(intent, LEMapFullScreenActivity.REQUEST_CODE_LEMAP);
        }
        ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
    }

    public void setMapPosition(double latitude, double longitude, float camera_zoom, LEMapType type) {
        // Moves first and then sets the type, the reverse of restoreCameraPosition's order.
        mapView.moveToWithZoom(latitude, longitude, camera_zoom);
        mapView.setMapType(type);
    }

    /**
     * Exposed so the fullscreen activity can attach its own back action.
     */
    public ImageView getQuitFullScreenButton() {
        return quitFullScreenButton;
    }

    public CameraPosition2 getCameraPosition() {
        return mapView.getCameraPosition();
    }

    public void setFullScreenEnable(boolean enable) {
        // Read by onPreload, onStart and every lifecycle guard, so it must be set before loading.
        this.fullScreen = enable;
    }

    public void setBundle(Bundle savedInstanceState) {
        savedMapState = savedInstanceState;
    }

    /**
     * Used by the fullscreen activity on its first resume; it sets the map type and then moves
     * without animation.
     */
    public void restoreCameraPosition(CameraPosition2 position) {
        mapView.setMapType(position.getMapType());
        mapView.moveToWithZoom(position.getLatitude(), position.getLongitude(), position.getZoom());
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshed first so updateToolBar splits the new width among the buttons.
        displaySize = DeviceUtils.getDisplaySize(getContext());
        // rebuild the toolbar for the new orientation
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The menu button is detached and the toolbar rebuilt, then the button is re-added
            // only when a map exists; this also puts it after the other children. Orientations
            // other than landscape or portrait leave everything unchanged.
            removeView(menuButton);
            toolBarLayout.removeAllViews();
            updateToolBar();
            if (googleMapAvailable || (amazonMapAvailable && fullScreen)) {
                addView(menuButton);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            toolBarLayout.removeAllViews();
            removeView(menuButton);
            updateToolBar();
            if (googleMapAvailable || (amazonMapAvailable && fullScreen)) {
                addView(menuButton);
            }
        }
    }

    public boolean isGoogleMapAvailable() {
        return googleMapAvailable;
    }

    public boolean isAmazonMapAvailable() {
        return amazonMapAvailable;
    }

    private boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission also succeeds when this process itself holds the
        // permission.
        return this.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean supportsOpenGlEs2() {
        ActivityManager activityManager =
                (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor in its lower
        // 16, so 0x20000 means version 2.0.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }
}
