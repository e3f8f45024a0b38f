package com.renratro.hekarn.core.hardware.battery

import android.content.Context
import android.os.BatteryManager

interface AndroidBatteryManager : IntProperty {
    class Base(context: Context) : AndroidBatteryManager {
        /**
         * getSystemService may give null, hence the nullable cast. intProperty then falls back to
         * Int.MIN_VALUE.
         */
        private val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?

        /**
         * Int.MIN_VALUE, as BatteryManager itself gives, when the property or the service is
         * missing.
         */
        override fun intProperty(id: Int): Int =
            batteryManager?.getIntProperty(id) ?: Int.MIN_VALUE
    }
}
