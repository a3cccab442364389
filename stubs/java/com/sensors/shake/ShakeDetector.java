/*
 * Stand-in for com.sensors.shake.ShakeDetector (a shake detector not served by any registry under
 * this package): listens to the accelerometer and tells its listener when the device is shaken, that
 * is when most samples of the last half second show a strong acceleration.
 */
package com.sensors.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayDeque;

public class ShakeDetector implements SensorEventListener {

    public interface Listener {
        /** Called on the sensor thread (the main one by default) once per shake. */
        void onShake();
    }

    /** Acceleration (m/s², gravity included) above which a sample counts as shaking. */
    private static final double SHAKE_ACCELERATION = 13;
    private static final long WINDOW_NS = 500000000L;
    private static final int MIN_SAMPLES = 4;

    private final Listener listener;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /** Time stamps of the samples of the window, and whether each was accelerating. */
    private final ArrayDeque<long[]> samples = new ArrayDeque<long[]>();
    private int accelerating;

    public ShakeDetector(Listener listener) {
        this.listener = listener;
    }

    /** Starts listening; false when the device has no accelerometer. */
    public boolean start(SensorManager sensorManager) {
        if (accelerometer != null) {
            return true;
        }
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        return accelerometer != null;
    }

    public void stop() {
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager = null;
            accelerometer = null;
            clear();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        boolean strong = Math.sqrt(x * x + y * y + z * z) > SHAKE_ACCELERATION;
        long now = event.timestamp;
        samples.addLast(new long[]{now, strong ? 1 : 0});
        if (strong) {
            accelerating++;
        }
        while (!samples.isEmpty() && now - samples.peekFirst()[0] > WINDOW_NS) {
            accelerating -= (int) samples.removeFirst()[1];
        }
        if (samples.size() >= MIN_SAMPLES && accelerating * 4 >= samples.size() * 3) {
            clear();
            listener.onShake();
        }
    }

    private void clear() {
        samples.clear();
        accelerating = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
