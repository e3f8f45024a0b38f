/*
 * Reads integer extras from the sticky battery-changed broadcast.
 */
package com.renratro.hekarn.core.hardware.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

interface AndroidBatteryChangedReceiver : IntExtra {
    class Base(context: Context) : AndroidBatteryChangedReceiver {
        /**
         * registerReceiver with a null receiver returns the current sticky intent without
         * registering anything. Because it is lazy, the intent is fetched once and later reads see
         * that snapshot; a null intent yields the default.
         */
        private val intent: Intent? by lazy {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }

        override fun intExtra(extraKey: String, defaultValue: Int) =
            intent?.getIntExtra(extraKey, defaultValue) ?: defaultValue
    }
}
