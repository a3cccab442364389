// Stand-in for Google Play services' MapsInitializer (the served maps library lacks the API the
// reader calls): the stand-in map needs no setting up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static int initialize(Context context) {
        // This always reports 0, success, whatever the device. The library's initialize can return
        // another status when Google Play services is unavailable.
        return 0;
    }
}
