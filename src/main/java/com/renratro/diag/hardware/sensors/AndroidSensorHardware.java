/*
 * Adapts one platform sensor to SensorHardware. start registers this object as the platform
 * listener at the fastest delay and stores the caller's action. Each platform event is turned into
 * a value by the extractor and handed to that action. stop unregisters the listener and clears the
 * action.
 */
package com.renratro.diag.hardware.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Function;

class AndroidSensorHardware<A> implements SensorHardware<A>, SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final Function<float[], A> extractor;
    private Action1<A> listener = null;

    AndroidSensorHardware(SensorManager sensorManager, Sensor sensor, Function<float[], A> extractor) {
        this.sensorManager = sensorManager;
        this.sensor = sensor;
        this.extractor = extractor;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public void start(Action1<A> listener) {
        register(listener);
    }

    @Override
    public void stop() {
        unregister();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The field is read once, so the null check and the call use the same action even if stop
        // clears the field in between.
        Action1<A> listener = this.listener;
        if (listener != null) {
            A result = extractor.apply(event.values);
            listener.execute(result);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void register(Action1<A> listener) {
        // Any earlier registration is removed first, so calling start twice leaves one platform
        // registration and only the newest action.
        unregister();
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        this.listener = listener;
    }

    private void unregister() {
        // The stored action doubles as the registered flag, so stop before start, or a second
        // stop, does nothing.
        if (listener != null) {
            sensorManager.unregisterListener(this, sensor);
            listener = null;
        }
    }
}
