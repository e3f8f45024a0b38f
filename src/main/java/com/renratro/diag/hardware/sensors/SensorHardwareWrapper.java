/*
 * Base for derived sensors. It hands exists and stop to the wrapped sensor and leaves start to
 * each subclass, which adapts values on their way to the listener.
 */
package com.renratro.diag.hardware.sensors;

abstract class SensorHardwareWrapper<Wrapped, A> implements SensorHardware<A> {
    final SensorHardware<Wrapped> wrapped;

    SensorHardwareWrapper(SensorHardware<Wrapped> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean exists() {
        return wrapped.exists();
    }

    @Override
    public void stop() {
        wrapped.stop();
    }
}
