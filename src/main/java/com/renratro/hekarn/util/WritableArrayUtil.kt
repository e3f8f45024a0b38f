/*
 * Builds a bridge array from mixed values, pushing each one in argument order with the push call
 * that matches its runtime type.
 */
package com.renratro.hekarn.util

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

@Throws(IllegalArgumentException::class)
internal fun writableArrayOf(vararg values: Any?): WritableArray {
    val array = Arguments.createArray()
    values.forEach {
        // Only these types are accepted; a Long or a Float, for example, throws
        // IllegalArgumentException.
        when (it) {
            null -> array.pushNull()
            is Boolean -> array.pushBoolean(it)
            is Double -> array.pushDouble(it)
            is Int -> array.pushInt(it)
            is String -> array.pushString(it)
            is WritableArray -> array.pushArray(it)
            is WritableMap -> array.pushMap(it)
            else -> throw IllegalArgumentException("Unsupported type ${it::class.java.name}")
        }
    }
    return array
}
