// Stand-in for the Amazon Maps API v1 (com.amazon.geo.maps, served by no registry): the activity
// that hosts a map view.
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
