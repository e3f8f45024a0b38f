/*
 * Drives a real Bluetooth adapter: it reports power state, switches power, and turns power-state
 * and device-found broadcasts into listener calls. Each kind of event is held by one receiver
 * field. Start methods stop the old receiver before making a new one, and stop methods unregister
 * and clear it, so at most one receiver of each kind is registered. The receivers register
 * themselves in their constructors, which is why only unregistration appears here.
 */
package com.renratro.diag.hardware.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

import com.fullstory.instrumentation.InstrumentInjector;

class AndroidBtHardware implements BtHardware {

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Non-null only while a power-state receiver is registered; togglePower also reads its
     * listener to report a refused enable.
     */
    private BtStateChangeMonitor monitor;
    private BtDiscoverDeviceReceiver discoverDeviceReceiver;

    AndroidBtHardware(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isPoweredOn() {
        return adapter.isEnabled();
    }

    @Override
    public void startPowerEvents(BtStateChangeListener btStateChangeListener) {
        stopPowerEvents();
        monitor = new BtStateChangeMonitor(context, btStateChangeListener);
    }

    @Override
    public void stopPowerEvents() {
        if (monitor != null) {
            context.unregisterReceiver(monitor);
            monitor = null;
        }
    }

    @Override
    public void togglePower() {
        // From that target level the call is only logged as an error; the enable or disable below
        // still runs.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            InstrumentInjector.log_e("AndroidBtHardware", "togglePower: this method has no effect when targeting Android 33 and above.");
        }
        if (adapter.isEnabled()) {
            adapter.disable();
        } else if (!adapter.enable() && monitor != null) {
            // A refused enable brings no state broadcast, so the power listener hears ERROR now.
            monitor.listener.newState(BtState.ERROR);
        }
    }

    @Override
    public boolean startDeviceDiscoveryEvents(BtDeviceFoundListener deviceFoundListener) {
        stopDeviceDiscoveryEvents();
        // The discovery receiver is made only when the adapter accepted the request, so a false
        // return leaves no receiver registered.
        boolean discoveryStarted = adapter.startDiscovery();
        if (discoveryStarted) {
            discoverDeviceReceiver = new BtDiscoverDeviceReceiver(context, deviceFoundListener);
        }
        return discoveryStarted;
    }

    @Override
    public void stopDeviceDiscoveryEvents() {
        if (discoverDeviceReceiver != null) {
            context.unregisterReceiver(discoverDeviceReceiver);
            discoverDeviceReceiver = null;
        }
        // The adapter is checked separately from the receiver field, so an active discovery is
        // cancelled even when no receiver is held.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }
}
