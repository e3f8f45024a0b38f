/*
 * Defines a sensor that reports whether it exists and pushes values to one listener between start
 * and stop. It also provides static factories for platform sensors and GPS location, and operators
 * that build derived sensors. Each operator wraps the receiver: exists and stop pass through to
 * the wrapped sensor, while start installs a listener that transforms or filters values before
 * forwarding them. combine starts two sensors and emits only after both have produced a value.
 */
package com.renratro.diag.hardware.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Function;
import com.renratro.diag.engine.util.Function2;

public interface SensorHardware<A> {

    boolean exists();

    void start(Action1<A> listener);

    void stop();

    static SensorHardware<float[]> accelerometer(Context context) {
        return AndroidSensorFactory.constructVectorSensor(context, Sensor.TYPE_ACCELEROMETER);
    }

    static SensorHardware<float[]> magnetometer(Context context) {
        return AndroidSensorFactory.constructVectorSensor(context, Sensor.TYPE_MAGNETIC_FIELD);
    }

    static SensorHardware<float[]> gyroscope(Context context) {
        return AndroidSensorFactory.constructVectorSensor(context, Sensor.TYPE_GYROSCOPE);
    }

    static SensorHardware<SensorDistance> proximitySensor(Context context) {
        return ProximitySensorHardware.constructSensor(context);
    }

    static SensorHardware<Float> ambientLightSensor(Context context) {
        return AndroidSensorFactory.constructScalarSensor(context, Sensor.TYPE_LIGHT);
    }

    static SensorHardware<Float> pressureSensor(Context context) {
        return AndroidSensorFactory.constructScalarSensor(context, Sensor.TYPE_PRESSURE);
    }

    static SensorHardware<Float> ambientTemperatureSensor(Context context) {
        return AndroidSensorFactory.constructScalarSensor(context, Sensor.TYPE_AMBIENT_TEMPERATURE);
    }

    static SensorHardware<Float> relativeHumiditySensor(Context context) {
        return AndroidSensorFactory.constructScalarSensor(context, Sensor.TYPE_RELATIVE_HUMIDITY);
    }

    static SensorHardware<Location> locationSensor(Context context) {
        return LocationSensorHardware.constructSensor(context);
    }

    /**
     * Applies f to every value before it reaches the listener.
     */
    default <B> SensorHardware<B> map(Function<A, B> f) {
        return new SensorHardwareWrapper<A, B>(this) {
            @Override
            public void start(Action1<B> listener) {
                wrapped.start(a -> listener.execute(f.apply(a)));
            }
        };
    }

    /**
     * For every value, the listener runs first and then the side action f runs on the same value.
     */
    default SensorHardware<A> also(Action1<A> f) {
        return new SensorHardwareWrapper<A, A>(this) {
            @Override
            public void start(Action1<A> listener) {
                wrapped.start(a -> {
                    listener.execute(a);
                    f.execute(a);
                });
            }
        };
    }

    /**
     * Curried form, which delegates to the two-argument scan.
     */
    default <B> SensorHardware<B> scan(B start, Function<B, Function<A, B>> f) {
        return scan(start, (b, a) -> f.apply(b).apply(a));
    }

    /**
     * The accumulator lives in the wrapper and is not reset by stop or start, so a restart
     * continues from the last total. For example, with start 0 and an adding f, values 2 then 3
     * emit 2 then 5.
     */
    default <B> SensorHardware<B> scan(B start, Function2<B, A, B> f) {
        return new SensorHardwareWrapper<A, B>(this) {
            private B accumulator = start;

            @Override
            public void start(Action1<B> listener) {
                wrapped.start(a -> {
                    accumulator = f.apply(accumulator, a);
                    listener.execute(accumulator);
                });
            }
        };
    }

    // Compares by reference, so only a new value instance is forwarded.
    default SensorHardware<A> distinctUntilChanged() {
        return new SensorHardwareWrapper<A, A>(this) {
            private A last = null;

            @Override
            public void start(Action1<A> listener) {
                wrapped.start(a -> {
                    if (last == null || a != last) {
                        last = a;
                        listener.execute(a);
                    }
                });
            }
        };
    }

    /**
     * exists is true only when both inputs exist. Each start builds a fresh Combiner, so values
     * from an earlier run are not paired with new ones. stop halts the first input, then the
     * second.
     */
    static <A, B, C> SensorHardware<C> combine(SensorHardware<A> sensor1, SensorHardware<B> sensor2, Function<A, Function<B, C>> f) {
        return new SensorHardware<C>() {

            @Override
            public boolean exists() {
                return sensor1.exists() && sensor2.exists();
            }

            @Override
            public void start(Action1<C> listener) {
                Combiner<A, B, C> combiner = new Combiner<>(f, listener);
                sensor1.start(combiner::push1);
                sensor2.start(combiner::push2);
            }

            @Override
            public void stop() {
                sensor1.stop();
                sensor2.stop();
            }
        };
    }
}
