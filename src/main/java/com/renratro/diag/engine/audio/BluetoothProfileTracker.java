/*
 * Reports whether a Bluetooth headset is connected, as one contributor to earphone state.
 * forHeadset seeds the state from the adapter's current headset connection and requests the
 * headset profile proxy. Connection-state broadcasts are ignored until onServiceConnected marks
 * the proxy as bound. A service disconnect makes the state unspecified and stops updates until the
 * service connects again. close releases the proxy once it exists.
 */
package com.renratro.diag.engine.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

/**
 * When the Bluetooth headset profile connection changes,
 * we update the current state of present earphone connectivity.
 */
/*package*/ class BluetoothProfileTracker
        implements ContributorFromIntent<EarphoneState>, BluetoothProfile.ServiceListener {

    private final String intentAction;

    /**
     * Default for a missing EXTRA_STATE extra; it differs from every profile state value, so an
     * intent without the extra can be detected.
     */
    private static final int NO_STATE = -1;

    private boolean connected;
    private EarphoneState currentState;
    private BluetoothAdapter adapter;
    private BluetoothProfile proxy;

    static BluetoothProfileTracker forHeadset(Context context, BluetoothAdapter adapter) {
        int connectionState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        boolean alreadyConnected = connectionState == BluetoothProfile.STATE_CONNECTED;
        // Only STATE_CONNECTED counts as plugged; connecting or disconnecting start as unplugged.
        EarphoneState earphoneState = alreadyConnected ?
                EarphoneState.plugged :
                EarphoneState.unplugged;
        BluetoothProfileTracker tracker =
                new BluetoothProfileTracker(
                        earphoneState,
                        BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        //
        // Get hold of official bluetooth headset controller.
        //
        tracker.adapter = adapter;
        // The proxy arrives later through onServiceConnected. Until then, update ignores
        // broadcasts and getState returns this seeded value.
        adapter.getProfileProxy(context, tracker, BluetoothProfile.HEADSET);

        return tracker;
    }

    private BluetoothProfileTracker(EarphoneState initiallyExist,
                                    String intentAction) {
        this.currentState = initiallyExist;
        this.intentAction = intentAction;
    }

    @Override
    public String intentAction() {
        return intentAction;
    }

    @Override
    public void update(Intent intent) {
        if (!connected) {
            return;
        }

        String action = intent.getAction();
        if (action != null && action.equals(this.intentAction())) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, NO_STATE);
            if (state != NO_STATE) {
                // Any reported state other than connected, such as connecting or disconnecting,
                // becomes unplugged; an intent without the extra gives unspecified.
                if (state != BluetoothHeadset.STATE_CONNECTED) {
                    currentState = EarphoneState.unplugged;
                } else {
                    currentState = EarphoneState.plugged;
                }
            } else {
                currentState = EarphoneState.unspecified;
            }
        }
    }

    @Override
    public EarphoneState getState() {
        return currentState;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // The proxy is kept only to be closed; its arrival marks the tracker as ready.
        this.proxy = proxy;
        connected = true;
    }

    /**
     * Closes the headset profile proxy, so the profile service binding is released.
     */
    void close() {
        // Before the proxy arrives, or after an earlier close, there is nothing to release.
        if (proxy != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
            proxy = null;
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        currentState = EarphoneState.unspecified;
        connected = false;
    }
}
