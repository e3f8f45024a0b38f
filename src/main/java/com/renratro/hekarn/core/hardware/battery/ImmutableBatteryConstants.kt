/*
 * Holds the string keys for battery Intent extras and BatteryManager integer properties, together
 * with readable names, unit labels and a marker for unsupported values. The three *_NAMES maps
 * turn BatteryManager integer codes for health, plug source and charge status into these names.
 * The same names are also given as separate constants, so a caller can compare a looked-up name
 * against them. HEALTH_NAMES and STATUS_NAMES both contain the name "UNKNOWN", so a name alone
 * does not tell which map it came from.
 */
package com.renratro.hekarn.core.hardware.battery

import android.os.BatteryManager

/**
 * Copy the value of constants from "BatteryManager" class
 *
 * @see [BatteryManager]
 */
internal class ImmutableBatteryConstants {
    /**
     * Members live in the companion object, so callers reach them through the class name without
     * an instance, and the class is internal to its module.
     */
    companion object {
        // constants for IntExtra
        const val KEY_LEVEL = "level"
        /**
         * In the battery Intent, level is relative to scale, so a level of 45 with a scale of 50
         * means 90 percent.
         */
        const val KEY_SCALE = "scale"
        const val KEY_STATUS = "status"
        const val KEY_HEALTH = "health"
        const val KEY_VOLTAGE = "voltage"
        const val KEY_TEMPERATURE = "temperature"
        const val KEY_CHARGING_TYPE = "charging_type"

        // constants for IntProperty
        const val KEY_CAPACITY = "capacity"
        const val KEY_CHARGE_COUNTER = "charge_counter"
        const val KEY_CURRENT_AVERAGE = "current_average"
        const val KEY_CURRENT_NOW = "current_now"

        // health value
        val HEALTH_NAMES = mapOf(
            BatteryManager.BATTERY_HEALTH_COLD to "COLD",
            BatteryManager.BATTERY_HEALTH_DEAD to "DEAD",
            BatteryManager.BATTERY_HEALTH_GOOD to "GOOD",
            BatteryManager.BATTERY_HEALTH_OVERHEAT to "OVER_HEAT",
            BatteryManager.BATTERY_HEALTH_UNKNOWN to "UNKNOWN",
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE to "OVER_VOLTAGE",
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE to "UNSPECIFIED_FAILURE")

        // plugged value
        val PLUGGED_NAMES = mapOf(
            BatteryManager.BATTERY_PLUGGED_AC to "AC",
            BatteryManager.BATTERY_PLUGGED_USB to "USB",
            BatteryManager.BATTERY_PLUGGED_WIRELESS to "WIRELESS")

        // status value
        val STATUS_NAMES = mapOf(
            BatteryManager.BATTERY_STATUS_CHARGING to "CHARGING",
            BatteryManager.BATTERY_STATUS_DISCHARGING to "DISCHARGING",
            BatteryManager.BATTERY_STATUS_FULL to "FULL",
            BatteryManager.BATTERY_STATUS_NOT_CHARGING to "NOT_CHARGING",
            BatteryManager.BATTERY_STATUS_UNKNOWN to "UNKNOWN")

        // health value
        const val HEALTH_COLD = "COLD"
        const val HEALTH_DEAD = "DEAD"
        const val HEALTH_GOOD = "GOOD"
        const val HEALTH_OVER_HEAT = "OVER_HEAT"
        const val HEALTH_UNKNOWN = "UNKNOWN"
        const val HEALTH_OVER_VOLTAGE = "OVER_VOLTAGE"
        const val HEALTH_UNSPECIFIED_FAILURE = "UNSPECIFIED_FAILURE"

        // plugged value
        const val PLUGGED_AC = "AC"
        const val PLUGGED_USB = "USB"
        const val PLUGGED_WIRELESS = "WIRELESS"

        // status value
        const val STATUS_CHARGING = "CHARGING"
        const val STATUS_DISCHARGING = "DISCHARGING"
        const val STATUS_FULL = "FULL"
        const val STATUS_NOT_CHARGING = "NOT_CHARGING"
        const val STATUS_UNKNOWN = "UNKNOWN"

        // For the value that is not supported
        const val PROPERTY_NOT_SUPPORTED = "not_supported"

        // unit
        const val KEY_UNIT = "unit"
        const val UNIT_LEVEL = "%"
        /**
         * The charge counter property is in microampere-hours, so it must be divided by 1000 to
         * match this label; for example, 2,500,000 becomes 2500 mAh.
         */
        const val UNIT_CHARGE_COUNTER = "mAh"
        const val UNIT_VOLTAGE = "mV"
        /**
         * The temperature extra is in tenths of a degree Celsius, so 315 is 31.5 °C under this
         * label.
         */
        const val UNIT_TEMPERATURE = "\u00b0C"
        const val UNIT_CURRENT = "\u03bcA"
        /**
         * Together with KEY_UNIT, this names the two entries of a value-and-unit pair.
         */
        const val KEY_VALUE = "value"
    }
}
