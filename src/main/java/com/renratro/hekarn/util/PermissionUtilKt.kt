/*
 * Resolves a React Native promise with a map whose permissionStatus is ALLOWED, DENIED or
 * NOT_NEEDED. If the promise is null, nothing happens.
 */
@file:JvmName("PermissionUtilKt")

package com.renratro.hekarn.util

import com.renratro.hekarn.constants.permission.PermissionStatus
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

fun Promise?.resolvePermission(granted: Boolean) {
    val map = Arguments.createMap()
    map.putString(
        "permissionStatus",
        if (granted) PermissionStatus.ALLOWED.name else PermissionStatus.DENIED.name
    )
    this?.resolve(map)
}

fun Promise?.resolvePermissionNotNeeded() {
    val map = Arguments.createMap()
    // NOT_NEEDED is a literal string here, not taken from PermissionStatus.
    map.putString("permissionStatus", "NOT_NEEDED")
    this?.resolve(map)
}
