/*
 * Broadcast receiver that turns every matching broadcast into an ACTION_DOWN event for one key.
 */
package com.renratro.diag.hardware.keys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class IntentFilterButtonReceiver extends BroadcastReceiver {
    HardwareButton.ButtonListener listener;
    private final HardwareButton.Key key;

    IntentFilterButtonReceiver(HardwareButton.Key key, Context context, IntentFilter filter, HardwareButton.ButtonListener listener) {
        this.listener = listener;
        this.key = key;
        // Registering in the constructor means creating the object subscribes it; the creator must
        // later unregister it with the same context.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents are not inspected, and no ACTION_UP is ever produced.
        this.listener.onKeyEvent(new HardwareButtonEvent(HardwareButton.Action.ACTION_DOWN, this.key));
    }
}
