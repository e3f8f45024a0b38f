/*
 * Joins the intent-extra and battery-property sources behind one interface, passing each call
 * unchanged to the wrapped receiver or battery manager.
 */
package com.renratro.hekarn.core.hardware.battery

interface BatteryDataRetriever : IntProperty, IntExtra {
    class Base(
        private val intentWrapper: AndroidBatteryChangedReceiver,
        private val androidBatteryManager: AndroidBatteryManager
    ) : BatteryDataRetriever {
        override fun intExtra(extraKey: String, defaultValue: Int): Int {
            return intentWrapper.intExtra(extraKey, defaultValue)
        }

        override fun intProperty(id: Int): Int {
            return androidBatteryManager.intProperty(id)
        }
    }
}
