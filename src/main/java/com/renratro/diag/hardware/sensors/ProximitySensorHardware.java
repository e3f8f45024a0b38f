/*
 * Turns the platform proximity sensor into a two-state sensor reporting NEAR or FAR. The static
 * factory returns a sensor reporting absence when the sensor service or a proximity sensor is
 * missing. Otherwise start registers this object at the fastest delay and stores the action, each
 * event is sorted against half the sensor's maximum range, and stop unregisters.
 */
package com.renratro.diag.hardware.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.renratro.diag.engine.util.Action1;

class ProximitySensorHardware implements SensorHardware<SensorDistance>, SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private Action1<SensorDistance> listener = null;

    private ProximitySensorHardware(SensorManager sensorManager, Sensor sensor) {
        this.sensorManager = sensorManager;
        this.sensor = sensor;
    }

    static SensorHardware<SensorDistance> constructSensor(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager == null) {
            return new NoSensorHardware<>();
        }

        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) {
            return new NoSensorHardware<>();
        }

        return new ProximitySensorHardware(manager, sensor);
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public void start(Action1<SensorDistance> listener) {
        register(listener);
    }

    @Override
    public void stop() {
        unregister();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive after stop has cleared the action are ignored.
        if (listener != null) {
            // Readings up to half the sensor's maximum range count as near.
            float threshold = sensor.getMaximumRange() / 2.0f;
            // With a maximum range of 5.0 the threshold is 2.5, so a reading of 0.0 or exactly 2.5
            // gives NEAR and a reading of 5.0 gives FAR.
            if (event.values[0] <= threshold) {
                listener.execute(SensorDistance.NEAR);
            } else {
                listener.execute(SensorDistance.FAR);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void register(Action1<SensorDistance> listener) {
        // Any earlier registration is removed first, so a second start keeps one platform
        // registration and only the newest action.
        unregister();
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        this.listener = listener;
    }

    private void unregister() {
        // Guarded by the stored action, so stop before start, or a repeated stop, does nothing.
        if (listener != null) {
            sensorManager.unregisterListener(this, sensor);
            listener = null;
        }
    }
}
