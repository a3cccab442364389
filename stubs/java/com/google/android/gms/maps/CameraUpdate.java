// Stand-in for Google Play services' maps CameraUpdate (the served maps library lacks the API the
// reader calls): a camera to go to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
