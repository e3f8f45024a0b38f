/*
 * Keeps the retry service in step with configuration: a change to "EnableHttpRetry" or
 * "HttpRetryService" (case-insensitive) starts the service when the flag reads true, and otherwise
 * stops it and its alarm.
 */
package com.renratro.android.lib.common.http.retry;

import android.content.Context;

import com.renratro.android.lib.common.configuration.ConfigurationChangedHandler;
import com.renratro.android.lib.common.configuration.ConfigurationManager;

public class HttpRetryConfigurationChangedHandler implements ConfigurationChangedHandler {
	@Override
	public void onConfigurationChanged(final Context context, final String key, final String oldValue, final String newValue) {
		if (!"EnableHttpRetry".equalsIgnoreCase(key)
				&& !"HttpRetryService".equalsIgnoreCase(key)) {
			return;
		}
		// Reads the stored flag, not newValue, defaulting to false.
		if (ConfigurationManager.getInstance().get("EnableHttpRetry", Boolean.class, false)) {
			HttpRetries.scheduleService(context);
		} else {
			HttpRetries.unscheduleService(context);
		}
	}
}
