/*
 * Callbacks from the LED tester for screen power changes, notification suppression state, and each
 * posted test notification.
 */
package com.renratro.diag.diagnostics.notificationled;

public interface NotificationLEDTesterListener {
    void onScreenPowerChange(boolean on);

    void onNotificationSuppressStateChange(NotificationSuppressedState state);

    void onNotificationSent();
}
