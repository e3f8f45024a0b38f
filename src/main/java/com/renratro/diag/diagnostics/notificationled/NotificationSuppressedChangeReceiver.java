/*
 * Reports whether interruption filtering (Do Not Disturb) suppresses notifications. create picks M
 * on Android M and later, which listens for interruption-filter broadcasts, and DEFAULT below
 * that, which only reports Unknown. Both report a state as soon as register is called, so the
 * listener learns the current state without waiting for a change.
 */
package com.renratro.diag.diagnostics.notificationled;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Objects;

interface NotificationSuppressedChangeReceiver {
    interface Listener {
        void onNotificationSuppressStatusChange(NotificationSuppressedState notificationSuppressedState);
    }

    void register();

    void unregister();

    static NotificationSuppressedChangeReceiver create(Context context, NotificationManager notificationManager, Listener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new M(context, listener, notificationManager);
        }

        return new DEFAULT(listener);
    }

    class M extends BroadcastReceiver implements NotificationSuppressedChangeReceiver {
        private final Context context;
        private final Listener listener;
        private final NotificationManager notificationManager;

        public M(Context context, Listener listener, NotificationManager notificationManager) {
            this.context = context;
            this.listener = listener;
            this.notificationManager = notificationManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any other action that reaches the receiver, although the filter registered
            // below matches only this one.
            if (!Objects.equals(intent.getAction(), NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED))
                return;

            post();
        }

        @Override
        public void register() {
            context.registerReceiver(this, new IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
            // Posting right after registering delivers the current filter state at once, and
            // AndroidNotificationLEDTester caches it for later listeners.
            post();
        }

        @Override
        public void unregister() {
            context.unregisterReceiver(this);
        }

        private void post() {
            // Any filter other than ALL counts as Suppressed: priority-only, none, alarms, and
            // also the unknown filter value.
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                listener.onNotificationSuppressStatusChange(NotificationSuppressedState.Suppressed);
            } else {
                listener.onNotificationSuppressStatusChange(NotificationSuppressedState.Allowed);
            }
        }
    }

    class DEFAULT implements NotificationSuppressedChangeReceiver {
        private final Listener listener;

        public DEFAULT(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void register() {
            // Below M there is no interruption filter to query, so register reports Unknown once
            // and never again.
            listener.onNotificationSuppressStatusChange(NotificationSuppressedState.Unknown);
        }

        /**
         * Nothing was registered, so there is nothing to undo.
         */
        @Override
        public void unregister() {
        }
    }
}
