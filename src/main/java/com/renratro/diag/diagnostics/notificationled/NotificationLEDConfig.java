/*
 * Holds the text and channel identifiers for the LED test notification, plus fixed LED settings
 * read by NotificationPoster: white light blinking 800 ms on and 500 ms off.
 */
package com.renratro.diag.diagnostics.notificationled;

import android.graphics.Color;

import com.renratro.diag.execution.Interval;

public class NotificationLEDConfig {
    public final String title;
    public final String message;
    public final String channelId;
    public final String channelName;

    /**
     * These fields are package-private and fixed, so callers set only the strings, never the color
     * or timing.
     */
    final int ledLightColor = Color.WHITE;

    final Interval onInterval = Interval.millis(800);
    final Interval offInterval = Interval.millis(500);

    public NotificationLEDConfig(String title, String message, String channelId, String channelName) {
        this.title = title;
        this.message = message;
        this.channelId = channelId;
        this.channelName = channelName;
    }
}
