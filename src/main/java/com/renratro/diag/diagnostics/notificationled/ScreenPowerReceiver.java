/*
 * Reports whether the device is interactive to a listener, once on register and again on each
 * screen-on or screen-off broadcast. The receiver ignores the intent and queries the power manager
 * each time, so the reported value reflects the current state rather than the broadcast's action.
 */
package com.renratro.diag.diagnostics.notificationled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

interface ScreenPowerReceiver {
    interface Listener {
        void screenPower(boolean on);
    }

    void register();

    void unregister();

    static ScreenPowerReceiver create(Context context, PowerManager powerManager, ScreenPowerReceiver.Listener listener) {
        return new RECEIVER(context, listener, powerManager);
    }


    class RECEIVER extends BroadcastReceiver implements ScreenPowerReceiver {
        private final Context context;
        private final ScreenPowerReceiver.Listener listener;
        private final PowerManager powerManager;

        public RECEIVER(Context context, Listener listener, PowerManager powerManager) {
            this.context = context;
            this.listener = listener;
            this.powerManager = powerManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is not examined, because post reads PowerManager to get the state at the
            // moment the broadcast arrives.
            post();
        }

        @Override
        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            context.registerReceiver(this, intentFilter);
            // This first report lets the LED tester post at once if start runs while the screen is
            // already off.
            post();
        }

        @Override
        public void unregister() {
            context.unregisterReceiver(this);
        }

        private void post() {
            // isInteractive replaces isScreenOn from API 20 onward; both report whether the device
            // is awake for interaction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                listener.screenPower(powerManager.isInteractive());
            } else {
                listener.screenPower(powerManager.isScreenOn());
            }
        }
    }
}
