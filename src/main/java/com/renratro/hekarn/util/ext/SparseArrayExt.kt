/*
 * Returns the key for a stored value via indexOfValue, or null if that lookup throws.
 */
package com.renratro.hekarn.util.ext

import android.util.SparseArray

internal fun <T> SparseArray<T>.getKeyByValueOrNull(value: T): Int? {
    return try {
        keyAt(indexOfValue(value))
    } catch (e: Exception) {
        null
    }
}
