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

/**
 * Maps a diagnostic key to a factory that builds its interruptible diagnostic from a context and
 * the request's parameter map.
 */
object AutonomousDiagnostics {
    /**
     * Returns null for any name not listed here. Matching is exact string equality against the
     * DiagnosticKeys values, so case variants also give null. Only the matched branch's getter
     * runs on each call, and the other factories are never touched. A new key in DiagnosticKeys
     * has no effect until it gets a branch here. The branches are distinct constants, so their
     * order does not matter. Reusing one constant in two branches would hide the later one.
     */
    fun getStrategy(testName: String): ((Context, ReadableMap) -> InterruptibleDiagnostic)? {
        return when(testName) {
            CELLULAR_SIGNAL_STRENGTH -> DeviceInfoGetterInterruptibleDiagnostics.getNetworkSignalStrength()
            BLUETOOTH_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.getBluetoothState()
            RADIOTECHNOLOGY -> getRadioTechnology()
            EXTERNAL_STORAGE_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.getSdCardState()
            FINGERPRINT -> getFingerprint()
            WIFI_SCAN -> DeviceInfoGetterInterruptibleDiagnostics.getWifiScan()
            INTERNAL_STORAGE_RW -> getInternalStorageRw()
            THERMOMETER -> getThermometer()
            WIFI_HW -> getWifiHw()
            BATTERY_WIRED_CHARGING -> DeviceInfoGetterInterruptibleDiagnostics.getBatteryChargingStateWired()
            PROXIMITY -> getProximity()
            BLUETOOTH_HW -> getBluetoothHw()
            BATTERY_WIRELESS_CHARGING -> DeviceInfoGetterInterruptibleDiagnostics.getBatteryChargingStateWireless()
            GPS_HW_SUPPORT -> DeviceInfoGetterInterruptibleDiagnostics.getGpsHardware()
            JAILBROKEN -> DeviceInfoGetterInterruptibleDiagnostics.getRooted()
            GPS -> getGps()
            NFC_HW -> getNfcHw()
            WIFI_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.getWifiHardwareState()
            GYROSCOPE -> getGyroscope()
            AMBIENT_LIGHT -> getAmbientLight()
            ACCELEROMETER -> getAccelerometer()
            EXTERNAL_STORAGE_RW -> getExternalStorageRw()
            MOBILE_DATA_CONNECTION -> DeviceInfoGetterInterruptibleDiagnostics.getMobileDataStatus()
            MAGNETOMETER -> getMagnetometer()
            HYGROMETER -> getHygrometer()
            BAROMETER -> getBarometer()
            LOCATION_STATUS -> getLocationStatus()
            SIM_CARD_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.getSimCardState()
            BATTERY_CHARGING_STATUS -> DeviceInfoGetterInterruptibleDiagnostics.getBatteryChargingStatus()
            else -> null
        }
    }
}
