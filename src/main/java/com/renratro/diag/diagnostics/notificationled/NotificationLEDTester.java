/*
 * Defines the LED tester lifecycle (setListener, start, stop, release) and a factory that gathers
 * the power and notification system services and wraps them in the Android implementation.
 */
package com.renratro.diag.diagnostics.notificationled;

import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import com.renratro.diag.engine.util.Result;

public interface NotificationLEDTester {
    /**
     * Returns a failure Result instead of throwing when either system service is null, checking
     * the power manager first. Building the tester already registers the suppression receiver, so
     * release is what unregisters it even if start is never called.
     */
    static Result<NotificationLEDTester> create(Context context, NotificationLEDConfig notificationLEDConfig) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
            return Result.failure("Power manger not available");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return Result.failure("Notification manger not available");

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        NotificationPoster notificationPoster = new NotificationPoster(
                context,
                notificationLEDConfig,
                notificationManagerCompat
        );

        return Result.success(new AndroidNotificationLEDTester(context, powerManager, notificationManager, notificationPoster));
    }

    void setListener(NotificationLEDTesterListener listener);

    void start();

    void stop();

    void release();
}
