package com.renratro.hekarn.core.autonomous

import android.content.Context
import com.renratro.diag.diagnostics.InterruptibleDiagnostic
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
import com.renratro.hekarn.core.constants.DeviceInfoGetterInterruptibleDiagnostics
import com.renratro.hekarn.core.interruptible.FingerprintDiagnostic
import com.renratro.hekarn.util.ext.getIntOrDefault
import com.facebook.react.bridge.ReadableMap

/**
 * Each factory takes the context and an optional options map from the React Native bridge and
 * returns a fresh diagnostic; sensor signal tests read "numberOfSignals" and fall back to 1 when
 * the map or the key is missing, so a null map is accepted.
 */
val accelerometer: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
      SensorHardware.accelerometer(context),
      map.getIntOrDefault("numberOfSignals",1)
    )
}

/**
 * Unlike the other factories, the options map is required here: map!! throws when no map is
 * passed, and getDouble throws when "moreThan" or "lessThan" is absent, so callers must always
 * send both bounds.
 */
val ambientLight: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    val lightSensor = SensorHardware.ambientLightSensor(context)
    SensorDiagnostics.outOfRange(lightSensor,
        Range.make(map!!.getDouble("moreThan").toFloat(),map.getDouble("lessThan").toFloat()))

}

val barometer: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.pressureSensor(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

/**
 * Hardware support checks for Bluetooth, NFC and Wi-Fi take no options; the map is unused.
 */
val bluetoothHw: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    BtDiagnostics.hardwareSupportDiagnostic(BtHardware.with(context))
}

/**
 * Storage checks differ only in which write/read target is chosen, external here and internal
 * below.
 */
val externalStorageRw: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    WriteReadDiagnostics.writeReadDiagnostic(WriteReadHardware.getExternalWriteRead(context))
}

/**
 * The map is ignored; the diagnostic is built from the context alone.
 */
val fingerprint: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    FingerprintDiagnostic(context)
}

val gps: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.locationSensor(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

val gyroscope: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.gyroscope(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

val hygrometer: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.relativeHumiditySensor(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

val internalStorageRw: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    WriteReadDiagnostics.writeReadDiagnostic(WriteReadHardware.getInternalWriteRead(context))
}

val locationStatus: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    GpsDiagnostics.coordinatesDiagnostic(GpsHardware.withGpsProvider(context))
}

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
 * Proximity only checks that the sensor is alive, so it takes no signal count and ignores the map.
 */
val proximity: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.isAlive(SensorHardware.proximitySensor(context))
}

/**
 * Delegates to the shared mobile network state factory, passing the same map through, so any
 * options that factory reads apply here unchanged.
 */
val radioTechnology: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    DeviceInfoGetterInterruptibleDiagnostics.mobileNetworkState.invoke(context,map)
}

val thermometer: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    SensorDiagnostics.sendsSignals(
        SensorHardware.ambientTemperatureSensor(context),
        map.getIntOrDefault("numberOfSignals",1)
    )
}

val wifiHw: (Context, ReadableMap?) -> InterruptibleDiagnostic = { context: Context, map: ReadableMap? ->
    WifiDiagnostics.hardwareSupportDiagnostic(WifiHardware.with(context))
}
