/*
 * Collects battery readings from a BatteryDataRetriever into two snapshots: BatteryProperties from
 * battery-manager properties and BatteryExtras from the sticky intent's extras. Only the status
 * source depends on the platform version, chosen by the isUnderAndroidO flag passed in.
 */
package com.renratro.hekarn.core.hardware.battery

import android.os.BatteryManager

interface BatteryDataProvider {
    fun provideProperties(): BatteryProperties
    fun provideExtras(): BatteryExtras

    class Base(
        private val propertyManager: BatteryDataRetriever,
        private val isUnderAndroidO: Boolean
    ) : BatteryDataProvider {

        /**
         * The arguments are positional, so their order must match the BatteryProperties
         * parameters.
         */
        override fun provideProperties() = BatteryProperties(
            propertyManager.intProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            propertyManager.intProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER),
            propertyManager.intProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE),
            propertyManager.intProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW),
            if (isUnderAndroidO) {
                // Below O, status comes from the sticky intent, with -1 when the extra is absent.
                propertyManager.intExtra(BatteryManager.EXTRA_STATUS, -1)
            } else {
                propertyManager.intProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
            }
        )

        /**
         * Named arguments map each intent extra to its field, and no default value is passed at
         * this call.
         */
        override fun provideExtras(): BatteryExtras = with(propertyManager) {
            BatteryExtras(
                status = intExtra(BatteryManager.EXTRA_STATUS),
                level = intExtra(BatteryManager.EXTRA_LEVEL),
                scale = intExtra(BatteryManager.EXTRA_SCALE),
                health = intExtra(BatteryManager.EXTRA_HEALTH),
                temperature = intExtra(BatteryManager.EXTRA_TEMPERATURE),
                voltage = intExtra(BatteryManager.EXTRA_VOLTAGE),
                plugType = intExtra(BatteryManager.EXTRA_PLUGGED)
            )
        }
    }
}
