/*
 * Identifies permission groups by string keys, which serve as the keys of the permission map in
 * the same package.
 */
package com.renratro.hekarn.constants.permission

enum class PermissionKeys(val key: String) {
    BLUETOOTH("bluetoothUsage"),
    CALL("call"),
    CAMERA("camera"),
    EXTERNAL_STORAGE("externalStorageUsage"),
    LOCATION("locationUsage"),
    MICROPHONE("microPhoneUsage"),
    NFC("nfcUsage"),
    READ_PHONE_STATE("readPhoneState"),
    VIBRATE("vibrate"),
    WIFI("wifiUsage");

    companion object {
        /**
         * Unlike the other lookups, this one takes a non-null key and lets the caller choose case
         * sensitivity; by default "CAMERA" still finds CAMERA.
         */
        fun fromKey(key: String, ignoreCase: Boolean = true): PermissionKeys? {
            return values().find { it.key.equals(key, ignoreCase) }
        }
    }
}
