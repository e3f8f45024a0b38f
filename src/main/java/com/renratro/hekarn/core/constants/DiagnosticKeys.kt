/*
 * Test names that AutonomousDiagnostics.getStrategy switches on. Callers must send these string
 * values, not the constant names, and the values must stay distinct because the when picks the
 * first matching branch.
 */
package com.renratro.hekarn.core.constants

object DiagnosticKeys {
    const val BATTERY_CHARGING_STATUS = "batteryCharging"
    const val BAROMETER = "barometer"
    const val HYGROMETER = "hygrometer"
    const val MAGNETOMETER = "magnetometer"
    const val BLUETOOTH_STATUS = "bluetoothStatus"
    const val CELLULAR_SIGNAL_STRENGTH = "cellularSignalStrength"
    const val MOBILE_DATA_CONNECTION = "mobileDataConnection"
    const val EXTERNAL_STORAGE_RW = "externalStorageRW"
    const val GYROSCOPE = "gyroscope"
    const val FINGERPRINT = "fingerprint"
    const val GPS = "gps"
    const val INTERNAL_STORAGE_RW = "internalStorageRW"
    const val RADIOTECHNOLOGY = "radioTechnology"
    const val WIFI_SCAN = "wifiScan"
    const val WIFI_HW = "wifiHw"
    const val WIFI_STATUS = "wifiStatus"
    /**
     * The value "nfc" is what selects the NFC hardware-support factory.
     */
    const val NFC_HW = "nfc"
    const val SIM_CARD_STATUS = "simCard"
    const val BATTERY_WIRED_CHARGING = "wiredChargingMonitor"
    const val BATTERY_WIRELESS_CHARGING = "wirelessChargingMonitor"
    const val BLUETOOTH_HW = "bluetoothSupport"
    const val ACCELEROMETER = "accelerometer"
    const val AMBIENT_LIGHT = "ambientLight"
    const val EXTERNAL_STORAGE_STATUS = "externalStorage"
    const val THERMOMETER = "thermometer"
    const val PROXIMITY = "proximity"
    const val GPS_HW_SUPPORT = "gpsHwSupport"
    /**
     * "location" runs the coordinates check, which is separate from "gps".
     */
    const val LOCATION_STATUS = "location"
    /**
     * Selects the rooted-device check in getStrategy.
     */
    const val JAILBROKEN = "jailbroken"
}
