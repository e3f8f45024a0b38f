package com.renratro.hekarn.core.util.ext

import android.os.BatteryManager
import com.renratro.diag.hardware.battery.BatterySettings

/**
 * Maps the batteryPlugType Field values { BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS } to config source (ac, usb, wireless)
 * @receiver BatterySettings
 * @return String?
 */
internal fun BatterySettings?.mapToConfigSource(): String? =
    when (this?.batteryPlugType) {
        // A null receiver gives a null plugType, which falls to the else branch; unrecognised or
        // combined plug flags also map to null.
        BatteryManager.BATTERY_PLUGGED_AC -> "ac"
        BatteryManager.BATTERY_PLUGGED_USB -> "usb"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
        else -> null
    }
