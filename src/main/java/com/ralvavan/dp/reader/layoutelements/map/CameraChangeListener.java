/*
 * A single callback that receives the camera's new position and map type after the camera has
 * moved.
 */
package com.ralvavan.dp.reader.layoutelements.map;

/**
 * Told when a map's camera has moved.
 */
public interface CameraChangeListener {

    void onCameraChanged(CameraPosition2 cameraPosition);
}
