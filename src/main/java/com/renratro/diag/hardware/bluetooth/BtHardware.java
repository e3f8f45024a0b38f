/*
 * Puts the Bluetooth adapter behind power, power-event and discovery calls, with listener types
 * for state changes and for found devices.
 */
package com.renratro.diag.hardware.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public interface BtHardware {

    enum BtState {
        ON, OFF, ERROR
    }

    interface BtStateChangeListener {
        void newState(BtState btState);
    }

    interface BtDeviceFoundListener {
        void newDevice(BtDevice btDevice);
    }

    /**
     * With no default adapter a NoBtHardware is returned whose exists is false, so callers check
     * exists instead of handling null.
     */
    static BtHardware with(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return new NoBtHardware();
        }
        return new AndroidBtHardware(context, adapter);
    }

    boolean exists();

    boolean isPoweredOn();

    void startPowerEvents(BtStateChangeListener btStateChangeListener);

    void stopPowerEvents();

    void togglePower();

    boolean startDeviceDiscoveryEvents(BtDeviceFoundListener deviceFoundListener);

    void stopDeviceDiscoveryEvents();
}
