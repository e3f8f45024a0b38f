/*
 * Maps a diagnostic test name to a factory that builds an InterruptibleDiagnostic from an Android
 * Context and an optional React Native config map. getStrategy is the entry point. It switches on
 * the name and returns either a factory from DeviceInfoGetterInterruptibleDiagnostics or one of
 * the top-level factory values declared below. Nothing is built until the caller invokes the
 * returned function, so hardware lookups and diagnostic construction happen on each invocation,
 * using the map passed at that time. The sensor factories read their settings from the map under
 * literal keys that match the AutonomousSensor constants.
 */
package com.renratro.hekarn.core.autonomous

import android.content.Context
import com.renratro.diag.diagnostics.InterruptibleDiagnostic
import com.renratro.hekarn.core.constants.DeviceInfoGetterInterruptibleDiagnostics
import com.renratro.hekarn.core.constants.DiagnosticKeys.ACCELEROMETER
import com.renratro.hekarn.core.constants.DiagnosticKeys.AMBIENT_LIGHT
import com.renratro.hekarn.core.constants.DiagnosticKeys.BAROMETER
import com.renratro.hekarn.core.constants.DiagnosticKeys.BATTERY_CHARGING_STATUS
import com.renratro.hekarn.core.constants.DiagnosticKeys.BATTERY_WIRED_CHARGING
import com.renratro.hekarn.core.constants.DiagnosticKeys.BATTERY_WIRELESS_CHARGING
import com.renratro.hekarn.core.constants.DiagnosticKeys.BLUETOOTH_HW
import com.renratro.hekarn.core.constants.DiagnosticKeys.BLUETOOTH_STATUS
import com.renratro.hekarn.core.constants.DiagnosticKeys.CELLULAR_SIGNAL_STRENGTH
import com.renratro.hekarn.core.constants.DiagnosticKeys.EXTERNAL_STORAGE_RW
import com.renratro.hekarn.core.constants.DiagnosticKeys.EXTERNAL_STORAGE_STATUS
import com.renratro.hekarn.core.constants.DiagnosticKeys.FINGERPRINT
import com.renratro.hekarn.core.constants.DiagnosticKeys.GPS
import com.renratro.hekarn.core.constants.DiagnosticKeys.GPS_HW_SUPPORT
import com.renratro.hekarn.core.constants.DiagnosticKeys.GYROSCOPE
import com.renratro.hekarn.core.constants.DiagnosticKeys.HYGROMETER
import com.renratro.hekarn.core.constants.DiagnosticKeys.INTERNAL_STORAGE_RW
import com.renratro.hekarn.core.constants.DiagnosticKeys.JAILBROKEN
import com.renratro.hekarn.core.constants.DiagnosticKeys.LOCATION_STATUS
import com.renratro.hekarn.core.constants.DiagnosticKeys.MAGNETOMETER
import com.renratro.hekarn.core.constants.DiagnosticKeys.MOBILE_DATA_CONNECTION
import com.renratro.hekarn.core.constants.DiagnosticKeys.NFC_HW
import com.renratro.hekarn.core.constants.DiagnosticKeys.PROXIMITY
import com.renratro.hekarn.core.constants.DiagnosticKeys.RADIOTECHNOLOGY
import com.renratro.hekarn.core.constants.DiagnosticKeys.SIM_CARD_STATUS
import com.renratro.hekarn.core.constants.DiagnosticKeys.THERMOMETER
import com.renratro.hekarn.core.constants.DiagnosticKeys.WIFI_HW
import com.renratro.hekarn.core.constants.DiagnosticKeys.WIFI_SCAN
import com.renratro.hekarn.core.constants.DiagnosticKeys.WIFI_STATUS
import com.facebook.react.bridge.ReadableMap
import com.renratro.diag.diagnostics.bluetooth.BtDiagnostics
import com.renratro.diag.diagnostics.gps.GpsDiagnostics
import com.renratro.diag.diagnostics.nfc.NfcDiagnostics
import com.renratro.diag.diagnostics.sensors.SensorDiagnostics
import com.renratro.diag.diagnostics.storage.WriteReadDiagnostics
import com.renratro.diag.diagnostics.wifi.WifiDiagnostics
import com.renratro.diag.engine.util.Range
import com.renratro.diag.hardware.bluetooth.BtHardware
import com.renratro.diag.hardware.gps.GpsHardware
import com.renratro.diag.hardware.nfc.NfcHardware
import com.renratro.diag.hardware.sensors.SensorHardware
import com.renratro.diag.hardware.storage.WriteReadHardware
import com.renratro.diag.hardware.wifi.WifiHardware
import com.renratro.hekarn.core.interruptible.FingerprintDiagnostic
import com.renratro.hekarn.util.ext.getIntOrDefault

object AutonomousDiagnostics {
    /**
     * Returns a factory rather than a diagnostic, so the caller supplies the Context and config
     * later. Matching compares the string values from DiagnosticKeys and is case-sensitive. Each
     * of the 29 DiagnosticKeys constants has a branch, and any other name yields null. For
     * example, "nfc" selects nfcHw and "jailbroken" selects the rooted check.
     */
    fun getStrategy(testName: String): ((Context, ReadableMap?) -> InterruptibleDiagnostic)? {
        return when(testName) {
            CELLULAR_SIGNAL_STRENGTH -> DeviceInfoGetterInterruptibleDiagnostics.networkSignalStrength
            BLUETOOTH_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.bluetoothState
            RADIOTECHNOLOGY -> radioTechnology
            EXTERNAL_STORAGE_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.sdCardState
            FINGERPRINT -> fingerprint
            WIFI_SCAN -> DeviceInfoGetterInterruptibleDiagnostics.wifiScan
            INTERNAL_STORAGE_RW -> internalStorageRw
            THERMOMETER -> thermometer
            WIFI_HW -> wifiHw
            BATTERY_WIRED_CHARGING -> DeviceInfoGetterInterruptibleDiagnostics.batteryChargingStateWired
            PROXIMITY -> proximity
            BLUETOOTH_HW -> bluetoothHw
            BATTERY_WIRELESS_CHARGING -> DeviceInfoGetterInterruptibleDiagnostics.batteryChargingStateWireless
            GPS_HW_SUPPORT -> DeviceInfoGetterInterruptibleDiagnostics.gpsHardware
            JAILBROKEN -> DeviceInfoGetterInterruptibleDiagnostics.rooted
            GPS -> gps
            NFC_HW -> nfcHw
            WIFI_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.wifiHardwareState
            GYROSCOPE -> gyroscope
            AMBIENT_LIGHT -> ambientLight
            ACCELEROMETER -> accelerometer
            EXTERNAL_STORAGE_RW -> externalStorageRw
            MOBILE_DATA_CONNECTION -> DeviceInfoGetterInterruptibleDiagnostics.mobileDataStatus
            MAGNETOMETER -> magnetometer
            HYGROMETER -> hygrometer
            BAROMETER -> barometer
            LOCATION_STATUS -> locationStatus
            SIM_CARD_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.simCardState
            BATTERY_CHARGING_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.batteryChargingStatus
            else -> null
        }
    }
}

/**
 * The signal-count factories share one shape: accelerometer, barometer, gps, gyroscope,
 * hygrometer, magnetometer and thermometer. Each fetches its sensor for the context and passes
 * numberOfSignals from the map, with 1 given to getIntOrDefault as the default. getIntOrDefault is
 * called on the nullable map directly.
 */
val accelerometer: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
      SensorHardware.accelerometer(context),
      map.getIntOrDefault("numberOfSignals",1)
    )
}

/**
 * Unlike the signal-count factories, this one needs a non-null map, because map!! throws
 * NullPointerException on null. Both bounds are read as doubles and narrowed to Float before
 * Range.make. For example, moreThan 10.0 and lessThan 1000.0 give Range.make(10.0f, 1000.0f),
 * which is passed to outOfRange.
 */
val ambientLight: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    val lightSensor = SensorHardware.ambientLightSensor(context)
    SensorDiagnostics.outOfRange(lightSensor,
        Range.make(map!!.getDouble("moreThan").toFloat(),map.getDouble("lessThan").toFloat()))

}

/**
 * Signal-count pattern applied to the pressure sensor.
 */
val barometer: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.pressureSensor(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

/**
 * Bluetooth hardware-support check. It reads nothing from the map, so a null map is accepted.
 */
val bluetoothHw: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    BtDiagnostics.hardwareSupportDiagnostic(BtHardware.with(context))
}

/**
 * Storage check built on the external write/read hardware. internalStorageRw differs only in
 * calling getInternalWriteRead.
 */
val externalStorageRw: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    WriteReadDiagnostics.writeReadDiagnostic(WriteReadHardware.getExternalWriteRead(context))
}

/**
 * Each invocation constructs a new FingerprintDiagnostic bound to the given context, and no
 * settings come from the map.
 */
val fingerprint: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    FingerprintDiagnostic(context)
}

/**
 * Serves the "gps" key by counting signals from the location sensor. The "location" key uses
 * locationStatus instead.
 */
val gps: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.locationSensor(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

/**
 * Signal-count pattern on the gyroscope.
 */
val gyroscope: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.gyroscope(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

/**
 * Signal-count pattern on the relative humidity sensor.
 */
val hygrometer: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.relativeHumiditySensor(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

val internalStorageRw: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    WriteReadDiagnostics.writeReadDiagnostic(WriteReadHardware.getInternalWriteRead(context))
}

/**
 * Serves the "location" key with a coordinates diagnostic on hardware created with the GPS
 * provider. It does not read the config map.
 */
val locationStatus: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    GpsDiagnostics.coordinatesDiagnostic(GpsHardware.withGpsProvider(context))
}

/**
 * Signal-count pattern on the magnetometer.
 */
val magnetometer: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.magnetometer(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

val nfcHw: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    NfcDiagnostics.hardwareSupportDiagnostic(NfcHardware.with(context))
}

/**
 * Uses isAlive instead of a signal count, so numberOfSignals is not read for proximity.
 */
val proximity: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.isAlive(SensorHardware.proximitySensor(context))
}

/**
 * Wraps mobileNetworkState instead of returning it directly, forwarding the same context and map
 * on each call.
 */
val radioTechnology: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    DeviceInfoGetterInterruptibleDiagnostics.mobileNetworkState.invoke(context,map)
}

/**
 * Signal-count pattern on the ambient temperature sensor.
 */
val thermometer: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.ambientTemperatureSensor(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

/**
 * Wi-Fi hardware-support check. Like bluetoothHw and nfcHw, it takes nothing from the map.
 */
val wifiHw: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    WifiDiagnostics.hardwareSupportDiagnostic(WifiHardware.with(context))
}
