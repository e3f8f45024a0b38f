package com.renratro.diag.engine.camera;

/**
 * Side of the device a camera looks out from.
 */
public enum InputSensorPosition {
    /**
     * FRONT is the screen side of the device, REAR the opposite side.
     */
    FRONT,
    REAR
}
