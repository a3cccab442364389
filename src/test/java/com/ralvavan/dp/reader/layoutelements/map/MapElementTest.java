/*
 * Shows a map element from a one-page document in two setups. In the first, the test grants the
 * maps permissions and reports OpenGL ES 2 through the shadow ActivityManager, which lets the
 * element build a Google map view. Its markers and camera are then read back, and setMapPosition
 * is called as an action would call it. In the second, with neither permission nor GL version set,
 * the element reports no Google map and adds neither map view. Both settings are made before the
 * page is shown.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription.LEMapType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A map element on a page: with the maps permissions and OpenGL ES 2 it shows a Google map at its
 * start, with the pins whose callout is shown, and moves its camera as a mapGoToLocation action
 * asks; without them it falls back to a placeholder (Amazon's map, full screen only, being found).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class MapElementTest {

    /**
     * Three annotations are given, but the two pins expected below are the ones with callOutShowed
     * true.
     */
    private static final String ELEMENTS = "<map id=\"coast-map\" relativeFrame=\"0.1 0.1 0.8 0.5\" mapType=\"STANDARD\" zoomEnabled=\"true\" panEnabled=\"true\" toolBarItems=\"GO_TO_ORIGIN;STANDARD;SATELLITE\">"
            + "<startPosition latLng=\"43.6 3.88\" zoom=\"10\"/>"
            + "<annotations>"
            + "<annotation latLng=\"43.61 3.87\" title=\"Lighthouse\" subTitle=\"The old lighthouse\" pinColor=\"RED\" callOutShowed=\"true\"/>"
            + "<annotation latLng=\"43.55 3.95\" title=\"Harbour\" subTitle=\"Fishing boats\" pinColor=\"GREEN\" callOutShowed=\"true\"/>"
            + "<annotation latLng=\"43.5 3.9\" title=\"Wreck\" pinColor=\"VIOLET\" callOutShowed=\"false\"/>"
            + "</annotations></map>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsItsPinsAndMovesItsCameraByAction() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants the package's own MAPS_RECEIVE permission plus the services read permission.
        shadowOf(activity.getApplication()).grantPermissions(activity.getPackageName() + ".permission.MAPS_RECEIVE",
                "com.google.android.providers.gsf.permission.READ_GSERVICES");
        ConfigurationInfo gl = new ConfigurationInfo();
        // ConfigurationInfo packs the major version into the upper 16 bits, so this value declares
        // OpenGL ES 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(), ELEMENTS);

        LEMap map = (LEMap) Pages.show(activity, document.getPage(activity, 0, 0)).getChildrenCollection().get("coast-map");
        assertTrue(map.isGoogleMapAvailable());
        MapGoogleMapView mapView = null;
        // Keeps the last child that is a MapGoogleMapView, or null if there is none.
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            mapView = child instanceof MapGoogleMapView ? (MapGoogleMapView) child : mapView;
        }
        assertNotNull(mapView);
        List<Marker> markers = mapView.getMap().getMarkers();
        // Markers come in annotation order; the wreck, with callOutShowed false, is not among
        // them.
        assertEquals(2, markers.size());
        assertEquals("Lighthouse", markers.get(0).getTitle());
        assertEquals("The old lighthouse", markers.get(0).getSnippet());
        // The GREEN pin colour becomes the library's green hue, compared exactly.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, markers.get(1).getHue(), 0);
        // The camera starts at startPosition: latitude 43.6, zoom 10.
        assertEquals(43.6, map.getCameraPosition().getLatitude(), 1e-9);
        assertEquals(10, map.getCameraPosition().getZoom(), 0);

        // what AveActionController does for a mapGoToLocation action
        map.setMapPosition(43.55, 3.95, 14, LEMapType.SATELLITE);
        // Every part of the camera follows the call: latitude, longitude, zoom and map type.
        assertEquals(43.55, map.getCameraPosition().getLatitude(), 1e-9);
        assertEquals(3.95, map.getCameraPosition().getLongitude(), 1e-9);
        assertEquals(14, map.getCameraPosition().getZoom(), 0);
        assertEquals(LEMapType.SATELLITE, map.getCameraPosition().getMapType());
    }

    @Test
    public void withoutTheMapsPermissionItShowsThePlaceholder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(), ELEMENTS);

        LEMap map = (LEMap) Pages.show(activity, document.getPage(activity, 0, 0)).getChildrenCollection().get("coast-map");
        assertFalse(map.isGoogleMapAvailable());
        // The other map view is reported available, yet it is not added inside the page.
        assertTrue(map.isAmazonMapAvailable());
        // No child may be either map view, so the element shows only its placeholder.
        for (int i = 0; i < map.getChildCount(); i++) {
            assertFalse(map.getChildAt(i) instanceof MapAmazonMapView || map.getChildAt(i) instanceof MapGoogleMapView);
        }
    }
}
