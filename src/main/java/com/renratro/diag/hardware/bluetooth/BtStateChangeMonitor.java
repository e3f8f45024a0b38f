/*
 * Turns adapter state-change broadcasts into BtState values for a listener and registers itself
 * with the context when constructed. Only the final on and off states, plus a broadcast with no
 * state extra, reach the listener; other states are dropped.
 */
package com.renratro.diag.hardware.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class BtStateChangeMonitor extends BroadcastReceiver {

    /*package*/ final BtHardware.BtStateChangeListener listener;

    BtStateChangeMonitor(Context context, BtHardware.BtStateChangeListener listener) {
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Integer.MIN_VALUE marks a broadcast that carried no state extra, and forAdapterState
            // maps that to ERROR.
            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            BtHardware.BtState toNotify = forAdapterState(newState);
            if (toNotify != null) {
                listener.newState(toNotify);
            }
        }
    }

    private static BtHardware.BtState forAdapterState(int adapterState) {
        switch (adapterState) {
            case BluetoothAdapter.STATE_ON:
                return BtHardware.BtState.ON;
            case BluetoothAdapter.STATE_OFF:
                return BtHardware.BtState.OFF;
            case Integer.MIN_VALUE:
                return BtHardware.BtState.ERROR;
            // Transitional states such as turning on or turning off map to null, so onReceive does
            // not notify the listener for them.
            default:
                return null;
        }
    }
}
