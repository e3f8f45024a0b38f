/*
 * Builds platform-backed sensors for a sensor type code. It returns a sensor that reports absence
 * when the system sensor service or a default sensor of that type is missing. Vector sensors pass
 * the event's values array through as it is, and scalar sensors keep only its first element.
 */
package com.renratro.diag.hardware.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.renratro.diag.engine.util.Function;

class AndroidSensorFactory {

    static SensorHardware<float[]> constructVectorSensor(Context context, int androidCode) {
        return constructSensor(context, androidCode, (f) -> f);
    }

    static SensorHardware<Float> constructScalarSensor(Context context, int androidCode) {
        // For example, an event with values 3.5, 0, 0 yields 3.5.
        return constructSensor(context, androidCode, (f) -> f[0]);
    }

    private static <A> SensorHardware<A> constructSensor(Context context, int androidCode, Function<float[], A> extractor) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (manager == null) {
            return new NoSensorHardware<>();
        }

        Sensor sensor = manager.getDefaultSensor(androidCode);


        if (sensor == null) {
            return new NoSensorHardware<>();
        }

        return new AndroidSensorHardware<>(manager, sensor, extractor);
    }
}
