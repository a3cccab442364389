/*
 * Hosts a fullscreen map. It rebuilds an LEMap in fullscreen mode from the description and camera
 * position sent by the in-page map, and forwards its resume, pause and destroy to that map. On
 * back it returns the description and current camera as the activity result. The camera is kept
 * across recreation through the saved instance state and applied once, on the first resume.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

import java.io.Serializable;

public class LEMapFullScreenActivity extends ReportableActivity {
    // *****************************************************************
    // ************************* CONSTANTS *****************************
    // *****************************************************************

    public static final String EXTRA_DESCRIPTION = "ExtraDescription";
    /**
     * Also the key for the camera in the saved instance state and in the returned result.
     */
    public static final String EXTRA_CAMERA_POSITION = "ExtraCameraPosition";

    /**
     * Request code the in-page map passes to startActivityForResult.
     */
    public static final int REQUEST_CODE_LEMAP = 6000;

    // *****************************************************************
    // ************************* ATTRIBUTES ****************************
    // *****************************************************************

    private LEMapDescription _layoutElemMapDesc;
    private CameraPosition2 _mapCameraPosition;
    private LEMap _leMap;
    /**
     * Stops the initial camera from being reapplied on later resumes, which would undo the user's
     * panning.
     */
    private boolean _cameraRestored;

    // *****************************************************************
    // *************************** METHODS *****************************
    // *****************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent i = getIntent();

        // get the map description and camera position
        if (i != null && i.getExtras() != null) {
            Serializable serializable = i.getSerializableExtra(EXTRA_DESCRIPTION);
            _layoutElemMapDesc = (LEMapDescription) serializable;

            serializable = i.getSerializableExtra(EXTRA_CAMERA_POSITION);
            _mapCameraPosition = (CameraPosition2) serializable;
        }
        // A position saved by an earlier instance takes priority over the one in the launch
        // intent.
        if (savedInstanceState != null && savedInstanceState.getSerializable(EXTRA_CAMERA_POSITION) != null) {
            _mapCameraPosition = (CameraPosition2) savedInstanceState.getSerializable(EXTRA_CAMERA_POSITION);
        }

        // Create the fullscreen LEMap
        _leMap = new LEMap(this);
        _leMap.setLayoutElementDescription(_layoutElemMapDesc);
        _leMap.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // These setters fill fields that LEMap's onPreload reads, so they come before
        // loadManually; setBundle hands the saved state to the Google map's onCreate.
        _leMap.setFullScreenEnable(true);
        _leMap.setBundle(savedInstanceState);
        _leMap.loadManually();

        // Quit goes through onBackPressed, so the result is set the same way as for the back key.
        _leMap.getQuitFullScreenButton().setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }
        });

        setContentView(_leMap);
    }

    @Override
    public void onResume() {
        super.onResume();
        _leMap.onActivityResume();
        // Moves the camera to the position passed in on the first resume, after onActivityResume
        // has resumed the map.
        if (!_cameraRestored) {
            // Runs after onActivityResume has resumed the map.
            _leMap.restoreCameraPosition(_mapCameraPosition);
            _cameraRestored = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _leMap.onActivityPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _leMap.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity reopens at the current camera rather than the launch
        // position.
        outState.putSerializable(EXTRA_CAMERA_POSITION, _leMap.getCameraPosition());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so the caller receives the description
        // and camera.
        setResult();
        super.onBackPressed();
    }

    // *****************************************************************
    // *************************** INTERNAL METHODS ********************
    // *****************************************************************

    private void setResult() {
        Intent results = new Intent();
        results.putExtra(EXTRA_DESCRIPTION, _layoutElemMapDesc);
        results.putExtra(EXTRA_CAMERA_POSITION, _leMap.getCameraPosition());
        setResult(RESULT_OK, results);
    }
}
