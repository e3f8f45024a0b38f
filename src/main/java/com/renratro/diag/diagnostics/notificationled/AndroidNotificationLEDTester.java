/*
 * Runs a notification-LED check: a notification is posted whenever the screen turns off, and all
 * notifications are cleared when it turns on. The suppression receiver is registered at
 * construction and lives until release, while the screen receiver exists only between start and
 * stop. Because release calls stop first, one release tears down both receivers. The last
 * suppression state is cached so that a listener set later still receives it.
 */
package com.renratro.diag.diagnostics.notificationled;

import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

class AndroidNotificationLEDTester implements NotificationLEDTester {
    private final Context context;
    private final NotificationManager notificationManager;
    private final NotificationPoster notificationPoster;
    private final PowerManager powerManager;

    private ScreenPowerReceiver screenPowerReceiver = null;
    private NotificationSuppressedChangeReceiver notificationSuppressedChangeReceiver = null;
    /**
     * Stays null until the suppression receiver first reports; setListener replays it once it is
     * non-null.
     */
    private NotificationSuppressedState notiSuppressedState = null;

    private NotificationLEDTesterListener listener = null;

    public AndroidNotificationLEDTester(Context context, PowerManager powerManager, NotificationManager notificationManager, NotificationPoster notificationPoster) {
        this.context = context;
        this.powerManager = powerManager;
        this.notificationManager = notificationManager;
        this.notificationPoster = notificationPoster;
        registerNotificationSuppressionChangeReceiver();
    }

    private void registerNotificationSuppressionChangeReceiver() {
        notificationSuppressedChangeReceiver = NotificationSuppressedChangeReceiver.create(context, notificationManager, notiSuppressedState -> {
            // The field is read once into a local, so the null check and the call use the same
            // listener.
            NotificationLEDTesterListener listener = this.listener;
            if (listener != null)
                listener.onNotificationSuppressStateChange(notiSuppressedState);
            // Stored after notifying, so setListener can replay the latest state to a newly set
            // listener.
            this.notiSuppressedState = notiSuppressedState;
        });

        notificationSuppressedChangeReceiver.register();
    }

    private void registerScreenPowerReceiver() {
        screenPowerReceiver = ScreenPowerReceiver.create(context, powerManager, screenOn -> {
            // Screen off posts the LED notification and then reports onNotificationSent, while
            // screen on clears notifications. onScreenPowerChange fires in both cases, after the
            // post or clear.
            if (!screenOn) {
                notificationPoster.post();

                NotificationLEDTesterListener listener = this.listener;
                if (listener != null)
                    listener.onNotificationSent();
            } else {
                notificationPoster.clear();
            }

            NotificationLEDTesterListener listener = this.listener;
            if (listener != null)
                listener.onScreenPowerChange(screenOn);
        });

        screenPowerReceiver.register();
    }

    
    @Override
    public void setListener(NotificationLEDTesterListener listener) {
        this.listener = listener;

        if (listener != null && notiSuppressedState != null) {
            listener.onNotificationSuppressStateChange(notiSuppressedState);
        }
    }

    /**
     * Registering reports the current screen state at once, so starting while the screen is
     * already off posts a notification immediately.
     */
    @Override
    public void start() {
        registerScreenPowerReceiver();
    }

    @Override
    public void stop() {
        // The null check lets stop run repeatedly, or before start, without unregistering twice.
        if (screenPowerReceiver != null) {
            screenPowerReceiver.unregister();
            screenPowerReceiver = null;
        }
    }

    @Override
    public void release() {
        stop();

        if (notificationSuppressedChangeReceiver != null) {
            notificationSuppressedChangeReceiver.unregister();
            notificationSuppressedChangeReceiver = null;
        }
    }
}
