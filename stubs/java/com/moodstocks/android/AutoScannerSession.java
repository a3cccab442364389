// Stand-in for the Moodstocks SDK (com.moodstocks.android, which no registry serves): the camera
// scanning session. The stand-in has no camera, so starting reports that the camera could not be
// opened; images are recognised through Scanner.search instead.
package com.moodstocks.android;

import android.app.Activity;
import android.view.SurfaceView;

public class AutoScannerSession {

    public interface Listener {
        void onCameraOpenFailed(Exception e);

        void onResult(Result result);

        void onWarning(String warning);
    }

    private final Listener _listener;

    public AutoScannerSession(Activity activity, Scanner scanner, Listener listener, SurfaceView preview) {
        _listener = listener;
    }

    public void setResultTypes(int resultTypes) {
    }

    public void start() {
        _listener.onCameraOpenFailed(new Exception("No camera"));
    }

    public void stop() {
    }
}
