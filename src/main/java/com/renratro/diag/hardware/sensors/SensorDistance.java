package com.renratro.diag.hardware.sensors;

/**
 * What the proximity sensor reports: an object near it or nothing near.
 */
public enum SensorDistance {
    /**
     * Two states only; no distance value is kept.
     */
    NEAR, FAR
}
