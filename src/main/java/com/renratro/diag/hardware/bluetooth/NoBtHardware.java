/*
 * Reports no Bluetooth: exists and isPoweredOn are false, discovery never starts, and the power
 * and event calls do nothing. BtDeviceScanner therefore fails at once with its hardware-not-found
 * result and never waits for events.
 */
package com.renratro.diag.hardware.bluetooth;

class NoBtHardware implements BtHardware {
    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public boolean isPoweredOn() {
        return false;
    }

    @Override
    public void startPowerEvents(BtStateChangeListener  btStateChangeListener) {}

    @Override
    public void stopPowerEvents() {

    }

    @Override
    public void togglePower() {}

    @Override
    public boolean startDeviceDiscoveryEvents(BtDeviceFoundListener  deviceFoundListener) {
        return false;
    }

    @Override
    public void stopDeviceDiscoveryEvents() {

    }
}
