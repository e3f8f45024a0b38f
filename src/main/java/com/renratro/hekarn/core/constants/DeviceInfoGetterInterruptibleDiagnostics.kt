package com.renratro.hekarn.core.constants

import android.content.Context
import android.os.BatteryManager
import com.renratro.diag.deviceinfo.DeviceInfo
import com.renratro.diag.diagnostics.InterruptibleDiagnostic
import com.renratro.diag.execution.Interval
import com.renratro.hekarn.core.interruptible.asInterruptibleDiagnostic
import com.renratro.hekarn.core.interruptible.boolToResultPassFail
import com.renratro.hekarn.core.util.TelephonyInfoUtil
import com.renratro.hekarn.core.util.ext.isStateUnknown
import com.renratro.hekarn.core.util.ext.mapToConfigSource
import com.renratro.hekarn.util.ext.getArrayOrDefault
import com.renratro.hekarn.util.ext.getIntOrDefault
import com.renratro.hekarn.util.ext.toArrayListString
import com.facebook.react.bridge.ReadableMap

/**
 * These getter diagnostics perform various checks about device status.
 *
 * Each getter contains a lambda function that creates an InterruptibleDiagnostic
 * object. The input to the lambda is an Android [Context] that is used to
 * create the diagnostic, and the [ReadableMap]
 * is the configuration pulled from the incoming parameters.
 */
typealias DeviceInfoGetterFunction = (context: Context, config: ReadableMap?) -> InterruptibleDiagnostic

/**
 * Each getter maps a DeviceInfo result to pass or fail and wraps it as an InterruptibleDiagnostic
 * bound to the given context.
 */
object DeviceInfoGetterInterruptibleDiagnostics {

    /**
     * Passes when the charging source maps to "ac", "usb" or "wireless"; the config argument is
     * ignored.
     */
    val batteryChargingStatus: DeviceInfoGetterFunction = { context: Context, _: ReadableMap? ->
        val configList = listOf("ac", "usb", "wireless")
        DeviceInfo.getBatteryDeviceInfo()
            .map { it.mapToConfigSource() }
            .map { it in configList }
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    /**
     * Passes only when the battery plug type is AC or USB; any other value, including no plug, fails.
     */
    val batteryChargingStateWired: DeviceInfoGetterFunction = { context, _ ->
        val configList = listOf(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB)
        DeviceInfo.getBatteryDeviceInfo()
            .map { it.batteryPlugType }
            .map { it in configList }
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    /**
     * Passes only when the battery plug type is wireless.
     */
    val batteryChargingStateWireless: DeviceInfoGetterFunction = { context, _ ->
        val configList = listOf(BatteryManager.BATTERY_PLUGGED_WIRELESS)
        DeviceInfo.getBatteryDeviceInfo()
            .map { it.batteryPlugType }
            .map { it in configList }
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    /**
     * Passes whenever the Bluetooth info result yields a value, whatever that value holds; the
     * diagnostic can fail only if the result itself carries no value.
     */
    val bluetoothState: DeviceInfoGetterFunction = { context, _ ->
        DeviceInfo.getBtDeviceInfo()
            .map { true }
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    val gpsHardware: DeviceInfoGetterFunction = { context, _ ->
        DeviceInfo.getGpsHwSupport()
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    val mobileDataStatus: DeviceInfoGetterFunction = { context, _ ->
        DeviceInfo.isMobileDataConnected()
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    /**
     * Passes only when the current network type, mapped to its config name, is one of the "techs"
     * entries. The list is read once when the diagnostic is created, not when it runs.
     */
    val mobileNetworkState: DeviceInfoGetterFunction = { context, config ->
        val techs = config.getArrayOrDefault("techs", null).toArrayListString()
        DeviceInfo.getNetworkType()
            .map { TelephonyInfoUtil.mapNetworkTypeToConfig(it) }
            .map { it in techs }
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    /**
     * Passes when at least one cell appears in the strength-sorted list; signal level is not
     * compared against any threshold.
     */
    val networkSignalStrength: DeviceInfoGetterFunction = { context, _ ->
        DeviceInfo.getSortedNetworkCellInfoListByStrength()
            .map { it.isNotEmpty() }
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    /**
     * Passes when the device is not rooted.
     */
    val rooted: DeviceInfoGetterFunction = { context, _ ->
        DeviceInfo.isRooted()
            .map { !it }
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    /**
     * Checks if device has an SD card.
     */
    val sdCardState: DeviceInfoGetterFunction = { context, _ ->
        DeviceInfo.hasSdCard()
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    val simCardState: DeviceInfoGetterFunction = { context, _ ->
        DeviceInfo.hasSimCard()
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    /**
     * Scans for wifi networks and passes when at least "numberOfNetworksToScan" are found (default
     * 1). The scan window is "timeout" minus two seconds, so the default of 5 gives 3000 ms; a
     * timeout of 2 or less gives a zero or negative interval.
     */
    val wifiScan: DeviceInfoGetterFunction = { context, config ->
        val numberOfNetworks = config.getIntOrDefault("numberOfNetworksToScan", 1)
        // Configured timeout is in seconds; the scan gets two seconds less
        val timeout: Int = config.getIntOrDefault("timeout", 5)
        DeviceInfo.getAvailableWifiNetworks(Interval.millis((timeout - 2) * 1000L))
            .map { it.size >= numberOfNetworks }
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }

    /**
     * Passes for every wifi state except unknown, so a disabled radio still passes.
     */
    val wifiHardwareState: DeviceInfoGetterFunction = { context, _ ->
        DeviceInfo.getWifiDeviceInfo()
            .map { !it.isStateUnknown() } // If NOT-UNKNOWN, then it passes
            .map { it.boolToResultPassFail() }
            .asInterruptibleDiagnostic(context)
    }
}
