package com.renratro.diag.diagnostics.notificationled;

/**
 * Whether the system lets the app's notifications show.
 */
public enum NotificationSuppressedState {
    /**
     * Unknown is a third answer; treat it as neither Allowed nor Suppressed.
     */
    Allowed, Suppressed, Unknown
}
