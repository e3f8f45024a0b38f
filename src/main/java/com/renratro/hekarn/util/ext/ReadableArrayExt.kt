/*
 * Null-safe read helpers for bridge arrays: an emptiness check, an empty fallback and conversion
 * to a string list.
 */
package com.renratro.hekarn.util.ext

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray

internal fun ReadableArray?.isEmpty(): Boolean = this == null || this.size() <= 0

internal fun ReadableArray?.orEmpty(): ReadableArray {
    return this ?: Arguments.createArray()
}

internal fun ReadableArray?.toArrayListString(): ArrayList<String> {
    return try {
        val length = this?.size() ?: 0
        if (length > 0) {
            (0 until length).mapNotNullTo(ArrayList()) { this?.getString(it) ?: "" }
        } else {
            arrayListOf()
        }
    } catch (exception: Exception) {
        arrayListOf()
    }
}
