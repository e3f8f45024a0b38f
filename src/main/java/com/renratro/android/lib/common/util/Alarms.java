/*
 * Helpers for repeating alarms. validateScheduledAlarm shifts a start time by whole intervals so
 * it lands near now. The cancel methods look up an existing broadcast or service PendingIntent and
 * remove it from AlarmManager.
 */
package com.renratro.android.lib.common.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

public class Alarms
{
    /**
     * A start time of 0 is treated as unset and makes startInTheFuture false; any other start asks
     * for a result after now.
     */
    public static long validateScheduledAlarm(long millisecondsFromEpoch, long intervalMillis) {
        return validateScheduledAlarm(millisecondsFromEpoch, intervalMillis, millisecondsFromEpoch != 0);
    }

    public static long validateScheduledAlarm(long millisecondsFromEpoch, long intervalMillis, boolean startInTheFuture)
    {
        final long now = System.currentTimeMillis();
        // adding to now time of 15min so that we never start in the past
        long scheduledAlarm = now + 15 * DateUtils.MINUTE_IN_MILLIS;
        // A start earlier than fifteen minutes from now moves forward by whole intervals to the
        // last occurrence at or before now. With a one-hour interval, a start 83 minutes ago gives
        // floor(83/60)=1, landing 23 minutes ago; startInTheFuture then adds an hour, giving 37
        // minutes from now. A start of 0 or below keeps the fifteen-minute default.
        if(millisecondsFromEpoch < scheduledAlarm)
        {
            if(millisecondsFromEpoch > 0)
            {
                long time = now;
                //period wasn't set or it was in the past, need to fix it
                millisecondsFromEpoch += intervalMillis * (int)Math.floor((double)(time - millisecondsFromEpoch) / intervalMillis);
                if(startInTheFuture)
                {
                    // still not after now, move forward by one interval
                    if(millisecondsFromEpoch <= time)
                    {
                        millisecondsFromEpoch += intervalMillis;
                    }
                }
                scheduledAlarm = millisecondsFromEpoch;
            }
        }
        else
        {
            // A start fifteen minutes or more ahead is pulled back by whole intervals. With a
            // one-hour interval, a start 150 minutes ahead gives floor(2.5)=2 and lands 30 minutes
            // ahead.
            scheduledAlarm = millisecondsFromEpoch - intervalMillis * (int)Math.floor((double)(millisecondsFromEpoch - now) / intervalMillis);
            if(startInTheFuture && (scheduledAlarm <= now))
            {
                scheduledAlarm += intervalMillis;
            }
        }

        return scheduledAlarm;
    }

    public static void cancelBroadcastAlarm(final Context context, final Intent intent, final int requestCode)
    {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches this
        // intent and request code, leaving nothing to cancel.
        final PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if(sender == null)
        {
            return;
        }

        final AlarmManager alarmManager = (AlarmManager) SystemServices.getSystemService(context, Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public static void cancelServiceAlarm(final Context context, final Intent intent, final int requestCode)
    {
        final PendingIntent sender = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if(sender == null)
        {
            return;
        }

        final AlarmManager alarmManager = (AlarmManager) SystemServices.getSystemService(context, Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
