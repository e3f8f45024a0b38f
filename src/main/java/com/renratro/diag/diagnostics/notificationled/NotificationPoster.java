/*
 * Builds and shows the LED test notification from a NotificationLEDConfig, and removes
 * notifications on request. On Android O and later the channel is created before every post,
 * because from O on the channel's light settings govern the LED; the builder's setLights values
 * serve older versions.
 */
package com.renratro.diag.diagnostics.notificationled;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Random;

class NotificationPoster {
    private final NotificationManagerCompat notificationManager;
    private final NotificationLEDConfig notificationLEDConfig;
    private final Context context;

    public NotificationPoster(Context context, NotificationLEDConfig notificationLEDConfig, NotificationManagerCompat notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.notificationLEDConfig = notificationLEDConfig;
    }

    public void post() {
        postNotification();
    }

    public void clear() {
        // cancelAll removes every notification this app has shown, not only the ones posted here.
        notificationManager.cancelAll();
    }

    private void postNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    notificationLEDConfig.channelId,
                    notificationLEDConfig.channelName,
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel.setLightColor(notificationLEDConfig.ledLightColor);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.enableLights(true);
            // If a channel with this id already exists, Android keeps its existing light settings,
            // so this call does not change them.
            notificationManager.createNotificationChannel(channel);
        }

        // PRIORITY_MAX and setLights take effect before O. The int casts narrow the Interval
        // milliseconds, 800 and 500 with the fixed config.
        Notification notification = new NotificationCompat.Builder(context, notificationLEDConfig.channelId)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(notificationLEDConfig.title)
                .setContentText(notificationLEDConfig.message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(
                        notificationLEDConfig.ledLightColor,
                        (int) notificationLEDConfig.onInterval.milliseconds(),
                        (int) notificationLEDConfig.offInterval.milliseconds()
                )
                .build();

        // A random id makes each post a new notification rather than an update of the previous
        // one. If two ids happen to match, the older notification is replaced.
        notificationManager.notify(new Random().nextInt(), notification);
    }
}
