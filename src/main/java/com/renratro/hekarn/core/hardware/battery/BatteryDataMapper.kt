/*
 * Turns a raw battery key and integer into a display string and an optional unit. Health, status
 * and charging type are looked up as names in tables. Other keys are first checked against the
 * unsupported marker and then formatted with their unit, and an unknown key throws
 * RuntimeException.
 */
package com.renratro.hekarn.core.hardware.battery

import android.os.Build

interface BatteryDataMapper {
    fun map(key: String, value: Int): Pair<String, String?>

    class Base(
        propertyNotSupported: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
    ) : BatteryDataMapper {
        // Marker value that the battery manager reports for a property it does not support
        private val unsupportedValue = if (propertyNotSupported) 0 else Int.MIN_VALUE

        override fun map(key: String, value: Int): Pair<String, String?> {
            // Table keys skip the marker check, and any code missing from its table becomes
            // "not_supported".
            when (key) {
                "health" -> return (ImmutableBatteryConstants.HEALTH_NAMES[value] ?: "not_supported") to null
                "status" -> return (ImmutableBatteryConstants.STATUS_NAMES[value] ?: "not_supported") to null
                "charging_type" -> return (ImmutableBatteryConstants.PLUGGED_NAMES[value] ?: "not_supported") to null
            }

            // Below P the marker is 0, so a reading of exactly 0 also returns "not_supported".
            // From P on, only Int.MIN_VALUE does.
            if (!value.isValidProperty()) return "not_supported" to null

            // For example, temperature 250 gives "25.0" with °C, and charge_counter 3000000 gives
            // "3000.0" with mAh.
            return when (key) {
                "voltage" -> value.toString() to "mV"
                "capacity", "level" -> value.toString() to "%"
                "temperature" -> value.toDouble().convertToCelsius().toString() to "\u00b0C"
                "charge_counter" -> value.toDouble().convertToMilliAmpereHour().toString() to "mAh"
                "scale" -> value.toString() to null
                "current_now", "current_average" -> value.toString() to "\u03bcA"
                else -> throw RuntimeException("Undefined battery key: $key in ${ImmutableBatteryConstants::class.simpleName}")
            }
        }

        private fun Int.isValidProperty() = this != unsupportedValue

        private fun Double.convertToCelsius() = this * 0.10

        private fun Double.convertToMilliAmpereHour() = this * 0.001
    }
}
