/*
 * The world is built lazily on the first onStart and survives pauses. Only onUnload stops, resets
 * and drops it, together with its gesture handler, so the next start builds a fresh world from the
 * page's current elements. The accelerometer listener lives from each start until the following
 * pause and feeds the controller's gravity.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;

import java.util.HashMap;

/**
 * The physics toy of a page: an invisible element that, once the page's elements are there, turns
 * the ones its description names into bodies of a world (PhysicsLightController) and keeps it
 * stepping while the page is shown. With the accelerometer on, gravity follows the device's tilt.
 */
public class LEPhysicsLight extends LayoutElement<LEPhysicsLightDescription> implements SensorEventListener {

    private PhysicsLightController controller;
    private PhysicsLightGestureHandler gestureHandler;
    private SensorManager sensorManager;

    public LEPhysicsLight(Context context) {
        super(context);
    }

    @Override
    public void onPreload() {
        // A transparent background and an immediate Loaded state, because the element has no
        // content of its own to load.
        setBackgroundColor(Color.TRANSPARENT);
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onLoad() {
    }

    /**
     * The world is built from the other elements of the page by id, then stepped.
     */
    @Override
    public void onStart() {
        if (controller == null) {
            HashMap<String, LayoutElement<?>> elements = new HashMap<String, LayoutElement<?>>();
            // Every element of the parent container, this one included, is keyed by its
            // description ID; when two share an ID, only the last stays in the map.
            for (LayoutElement<?> element : getLayoutContainerParent().getLayoutElements()) {
                elements.put(element.getLayoutElementDescription().getID(), element);
            }
            controller = new PhysicsLightController(_layoutElementDescription, elements, this);
            gestureHandler = new PhysicsLightGestureHandler(this, controller);
            // The scale is taken from the parent once, when the world is built; later starts do
            // not set it again.
            controller.setScale(getParentScale());
            controller.start();
        }
        // The listener is registered on each start and unregistered in onPause, so each pause
        // removes what the preceding start added.
        if (_layoutElementDescription.getAccelerometer()) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
        controller.resumeSimulation();
    }

    @Override
    public void onPause() {
        if (controller != null) {
            controller.setRunning(true);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onUnload() {
        // Pausing first unregisters the sensor before the controller is stopped and reset.
        onPause();
        if (controller != null) {
            controller.stop();
            controller.reset();
            controller = null;
            gestureHandler = null;
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        // This is null before the first start and after unload, since the handler is made together
        // with the controller.
        return gestureHandler;
    }

    public PhysicsLightController getController() {
        return controller;
    }

    /**
     * The sensor reads the opposite of gravity in device axes (y up), as the world has it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (controller != null) {
            // Only x and y are used. For example, a device held upright reads y at about +9.8,
            // which gives gravity (0, -9.8), pointing down in the world's y-up axes.
            controller.setGravityVector(new PointF(-event.values[0], -event.values[1]));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
