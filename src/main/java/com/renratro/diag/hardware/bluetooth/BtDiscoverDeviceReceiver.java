/*
 * Receives device-found broadcasts during discovery and passes each device's name and address to a
 * listener as a BtDevice. It registers itself with the context in its constructor, so its owner
 * must unregister it to stop the events.
 */
package com.renratro.diag.hardware.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class BtDiscoverDeviceReceiver extends BroadcastReceiver {

    private final BtHardware.BtDeviceFoundListener listener;

    BtDiscoverDeviceReceiver(Context context, BtHardware.BtDeviceFoundListener listener) {
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast without a device extra is dropped and the listener is not called.
            if (device != null) {
                String name = device.getName();
                String macAddress = device.getAddress();
                listener.newDevice(new BtDevice(name, macAddress));
            }
        }
    }
}
