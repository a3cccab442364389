/*
 * Shows one LEMap filling the screen inside a map activity, built from an LEMapDescription passed
 * as an intent extra. While the activity lives, it is the process-wide default uncaught-exception
 * handler: a crash on any thread closes it, then hands the error to the handler that was installed
 * before. The previous handler is saved in onCreate and put back in onDestroy. Resume, pause and
 * destroy are forwarded to the map so that it follows the activity lifecycle.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.geo.maps.MapActivity;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

/**
 * Activity that displays a LEMap in full screen.
 */

public class LEMapFullScreenAmazonActivity extends MapActivity implements Thread.UncaughtExceptionHandler {

    public static final int REQUEST_CODE_LEMAP = 6000;

    /**
     * Key under which a caller stores the serializable LEMapDescription that onCreate reads.
     */
    public static final String EXTRA_DESCRIPTION = "ExtraDescription";
    private LEMap _leMap;
    private LEMapDescription _layoutElemMapDesc;

    /**
     * The precedent {@link java.lang.Thread.UncaughtExceptionHandler}
     */
    private Thread.UncaughtExceptionHandler _previousUncaughtExceptionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved before replacing it, so that onDestroy can restore it and uncaughtException can
        // chain to it.
        _previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        Intent reveivedIntent = getIntent();
        // Without extras the description stays null, and null is what the map receives.
        if (reveivedIntent != null && reveivedIntent.getExtras() != null) {
            _layoutElemMapDesc = (LEMapDescription) reveivedIntent.getSerializableExtra(EXTRA_DESCRIPTION);
        }

        // LEMapView
        _leMap = new LEMap(this);
        _leMap.setLayoutElementDescription(_layoutElemMapDesc);
        _leMap.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _leMap.setFullScreenEnable(true);
        // Loading runs only after the description and the full-screen flag are set.
        _leMap.loadManually();
        _leMap.getQuitFullScreenButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The quit button takes the same path as the system back key, which closes the
                // activity.
                onBackPressed();
            }
        });
        setContentView(_leMap);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    public void onDestroy() {
        super.onDestroy();
        _leMap.destroy();
        // Restoring the handler stops later crashes from being routed to this finished activity.
        Thread.setDefaultUncaughtExceptionHandler(_previousUncaughtExceptionHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        _leMap.onActivityResume();
    }

    public void onPause() {
        super.onPause();
        _leMap.onActivityPause();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d("UncaughtExceptionHandler",
                "Exciting on uncaught exception in thread " + thread.getId() + " : " + ex.getMessage() + ", the associated activity will be closed");
        ex.printStackTrace();
        // The activity finishes before the previous handler runs, because that handler may end the
        // process.
        finish();
        _previousUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

}
