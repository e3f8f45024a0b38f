/*
 * Reads bridge map values with fallbacks; the int, double, boolean, array and color getters return
 * the default for a null map, a missing key or a null value.
 */
package com.renratro.hekarn.util.ext

import android.graphics.Color
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

internal fun ReadableMap?.isArray(key: String): Boolean {
    return try {
        // Any exception from getArray, such as a value of another type, counts as not an array.
        this?.getArray(key) != null
    } catch (e: Exception) {
        false
    }
}

internal fun ReadableMap?.getStringOrDefault(key: String, default: String): String =
    this?.getString(key) ?: default

internal fun ReadableMap?.getIntOrDefault(key: String, defaultValue: Int): Int =
    if (this != null && hasKey(key)) {
        if (!isNull(key)) {
            getInt(key)
        } else {
            defaultValue
        }
    } else {
        defaultValue
    }

internal fun ReadableMap?.getDoubleOrDefault(key: String, defaultValue: Double): Double =
    if (this != null && hasKey(key)) {
        if (!isNull(key)) {
            getDouble(key)
        } else {
            defaultValue
        }
    } else {
        defaultValue
    }

internal fun ReadableMap?.getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean =
    if (this != null && hasKey(key) && !isNull(key)) getBoolean(key) else defaultValue

internal fun ReadableMap?.getArrayOrDefault(key: String, array: ReadableArray?): ReadableArray? =
    if (this != null && hasKey(key)) {
        if (!isNull(key)) {
            // A present non-null value is read as an array; unlike isArray, no exception is caught
            // here.
            getArray(key)!!
        } else {
            array
        }
    } else {
        array
    }


internal fun ReadableMap?.getHexColorOrDefault(key: String, defaultValue: Int): Int {
    var color = defaultValue
    if (this != null && hasKey(key)) {
        if (!isNull(key)) {
            try {
                // Accepts what Color.parseColor does, e.g. "#RRGGBB" or "#AARRGGBB"; a non-string
                // value or unparsable text keeps the default.
                color = Color.parseColor(getString(key)!!)
            } catch (e: Exception) {
                // Not a parsable color; keep the default.
            }
        }
    }
    return color
}
