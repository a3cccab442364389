/*
 * A single callback that receives the Android Location the map now reports for the user.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.location.Location;

/**
 * Told when the user's location, as a map knows it, has changed.
 */
public interface MyLocationListener {

    void onMyLocationChanged(Location location);
}
