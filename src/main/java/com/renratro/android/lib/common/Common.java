/*
 * Sets up the library in two idempotent, synchronized steps. initialize stores the application
 * context under "AppContext", maps the retry service class in BeanFactory, and offers the retry
 * configuration handler class to ProviderManager. start registers network and battery receivers
 * and schedules the retry service when "EnableHttpRetry" is true. initialize should come first: if
 * no provider supplies that flag, reading it needs "AppContext" and throws when it was never put.
 */
package com.renratro.android.lib.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.renratro.android.lib.common.configuration.BeanFactory;
import com.renratro.android.lib.common.configuration.ConfigurationInstanceManager;
import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.common.configuration.ProviderManager;
import com.renratro.android.lib.common.http.retry.HttpRetries;
import com.renratro.android.lib.common.http.retry.HttpRetryConfigurationChangedHandler;
import com.renratro.android.lib.common.http.retry.HttpRetryService;
import com.renratro.android.lib.common.receivers.BatteryChangedReceiver;
import com.renratro.android.lib.common.receivers.NetworkChangedReceiver;

@SuppressWarnings("SameParameterValue")
public class Common {

    /**
     * Both flags are set before the work they guard, so a later call returns early even if the
     * earlier one threw partway through.
     */
    private static boolean sInitialized;
    private static boolean sStarted;

    /**
     * Initializes the common library.
     *
     * @param context - context
     */
    public static synchronized void initialize(Context context) {
        if (sInitialized) {
            return;
        }
        sInitialized = true;

        // The application context is stored because it lives as long as the process, whichever
        // component calls initialize.
        ConfigurationInstanceManager.getInstance().put("AppContext", context.getApplicationContext());

        // Create a bean for HttpRetryService
        BeanFactory.getInstance().put("HttpRetryService", HttpRetryService.class);

        // Register common configuration change handlers
        ProviderManager.getInstance().add("ConfigurationChangedHandler", HttpRetryConfigurationChangedHandler.class);
    }

    /**
     * Starts the common library.
     *
     * @param context - context
     */
    @SuppressWarnings("WeakerAccess")
    public static synchronized void start(Context context) {
        if (sStarted) {
            return;
        }
        sStarted = true;

        // From API 24, CONNECTIVITY_ACTION reaches only receivers registered at runtime, so the
        // receiver is added here only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Register NetworkChangedReceiver to listen for network connectivity changes
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            ((Application) context.getApplicationContext()).registerReceiver(new NetworkChangedReceiver(), filter);
        }

        registerBatteryReceiver(context);

        // Schedule HttpRetryService
        if (ConfigurationManager.getInstance().get("EnableHttpRetry", Boolean.class, false)) {
            // The flag resolves through providers, then a string resource, then the default false,
            // so scheduling stays off unless one of them enables it.
            HttpRetries.scheduleService(context);
        }
    }

    private static void registerBatteryReceiver(Context context) {
        // Register BatteryChangedReceiver to listen to battery related changes
        IntentFilter batteryFilter = new IntentFilter();
        // ACTION_BATTERY_CHANGED is delivered only to receivers registered at runtime, so it is
        // included on every API level.
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Power and battery level broadcasts are only registered dynamically on API 26+
            batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
            batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        }
        ((Application) context.getApplicationContext()).registerReceiver(new BatteryChangedReceiver(), batteryFilter);
    }
}
