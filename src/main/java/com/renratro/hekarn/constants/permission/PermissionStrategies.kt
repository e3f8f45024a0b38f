/*
 * Maps each permission key to the Android manifest permissions it stands for, then reuses those
 * lists for named features. Both maps are top-level vals, so they are built once when the file's
 * class is initialized, and the SDK check is evaluated only then.
 */
package com.renratro.hekarn.constants.permission

import android.Manifest
import android.os.Build

/**
 * Every PermissionKeys value has an entry, so lookups by key never miss, though one list may be
 * empty.
 */
val permissions = mapOf(
    PermissionKeys.BLUETOOTH to listOf(
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN
    ),
    PermissionKeys.CALL to listOf(
        Manifest.permission.CALL_PHONE
    ),
    PermissionKeys.CAMERA to listOf(
        Manifest.permission.CAMERA
    ),
    PermissionKeys.EXTERNAL_STORAGE to listOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ),
    PermissionKeys.LOCATION to listOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    ),
    PermissionKeys.MICROPHONE to listOf(
        Manifest.permission.RECORD_AUDIO
    ),
    PermissionKeys.NFC to listOf(
        Manifest.permission.NFC
    ),
    PermissionKeys.READ_PHONE_STATE to if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
        // READ_PHONE_STATE is listed only when SDK_INT is above Q; on Q and earlier this key maps
        // to an empty list.
        listOf(Manifest.permission.READ_PHONE_STATE)
    } else {
        emptyList()
    },
    PermissionKeys.VIBRATE to listOf(
        Manifest.permission.VIBRATE
    ),
    PermissionKeys.WIFI to listOf(
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.CHANGE_WIFI_STATE
    )
)

/**
 * Values are List<String>? because map indexing is nullable, though every key used here exists;
 * cellularSignalStrength and radioTechnology get an empty list on Q and earlier.
 */
val autonomousPermissions = mapOf(
    "bluetoothSupport" to permissions[PermissionKeys.BLUETOOTH],
    "bluetoothStatus" to permissions[PermissionKeys.BLUETOOTH],
    "cellularSignalStrength" to permissions[PermissionKeys.READ_PHONE_STATE],
    "location" to permissions[PermissionKeys.LOCATION],
    "radioTechnology" to permissions[PermissionKeys.READ_PHONE_STATE],
    "wifiHw" to permissions[PermissionKeys.WIFI],
    "wifiStatus" to permissions[PermissionKeys.WIFI]
)
