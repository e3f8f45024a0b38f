/*
 * Represents an absent sensor: exists returns false, start and stop do nothing, and no value is
 * ever delivered.
 */
package com.renratro.diag.hardware.sensors;

import com.renratro.diag.engine.util.Action1;

class NoSensorHardware<A> implements SensorHardware<A> {

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public void start(Action1<A> f) {

    }

    @Override
    public void stop() {

    }
}
