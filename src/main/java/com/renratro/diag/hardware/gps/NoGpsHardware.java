/*
 * Inert GPS used when no GPS provider exists: it reports absent and powered off.
 */
package com.renratro.diag.hardware.gps;

class NoGpsHardware implements GpsHardware {

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public boolean isPoweredOn() {
        return false;
    }

    @Override
    public void startLocationEvents(GpsHardware.LocationResultChangeListener locationListener) {
        // dummy method
    }

    @Override
    public void stopLocationEvents() {
        // dummy method
    }

}
