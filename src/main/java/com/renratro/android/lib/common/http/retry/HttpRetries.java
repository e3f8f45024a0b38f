/*
 * Static helpers for the retry feature: randomizing a backoff interval, and starting or stopping
 * the retry service whose class BeanFactory supplies under "HttpRetryService".
 */
package com.renratro.android.lib.common.http.retry;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.lib.common.configuration.BeanFactory;
import com.renratro.android.lib.common.util.Alarms;

import java.util.Random;

public class HttpRetries {
	/**
	 * Scales ival by a random factor in [1 - r, 1 + r); with ival 1000 and r 0.5 the result lies
	 * between 500 and 1499.
	 */
	public static long getRandomizedInterval(final long ival, final double randomizationFactor) {
		final double min = 1 - randomizationFactor;
		final double max = 1 + randomizationFactor;
		return (long)(ival * (min + new Random().nextDouble() * (max - min)));
	}

	public static void scheduleService(final Context context) {
		final Class<?> clazz = BeanFactory.getInstance().get("HttpRetryService");
		context.startService(new Intent(context, clazz));
	}

	public static void unscheduleService(final Context context) {
		final Class<?> clazz = BeanFactory.getInstance().get("HttpRetryService");
		final Intent intent = new Intent(context, clazz);
		// Uses the same request code as the PendingIntent built in HttpRetryService, so the
		// pending alarm is matched.
		Alarms.cancelServiceAlarm(context, intent, -1173257291);
		context.stopService(intent);
	}
}
