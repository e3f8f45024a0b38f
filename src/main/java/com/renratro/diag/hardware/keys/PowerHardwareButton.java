/*
 * Reports power-button presses by treating screen-off broadcasts as key-down events. It owns at
 * most one IntentFilterButtonReceiver, which it registers and unregisters with the stored context.
 */
package com.renratro.diag.hardware.keys;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class PowerHardwareButton extends HardwareButton {
    private final Context context;
    private IntentFilterButtonReceiver receiver;

    public PowerHardwareButton(Context context) {
        super(Key.PowerKey);
        this.context = context;
    }

    @Override
    protected boolean register(ButtonListener listener) {
        // Releases an earlier receiver so that re-registering does not leave two receivers active.
        if (this.receiver != null)
            this.unregister();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Constructing the receiver registers it with the context.
        this.receiver = new IntentFilterButtonReceiver(this.key, this.context, filter, listener);

        return true;
    }

    @Override
    protected void notify(int keyCode, int keyAction) { }

    @Override
    protected void unregister() {
        // Clearing the field makes a second call a no-op instead of unregistering twice.
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }
}
