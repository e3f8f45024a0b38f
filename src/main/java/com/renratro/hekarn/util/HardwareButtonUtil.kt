/*
 * Finds a HardwareButton.Key by name, ignoring case. Names that match no key throw
 * IllegalArgumentException.
 */
package com.renratro.hekarn.util

import com.renratro.diag.hardware.keys.HardwareButton

object HardwareButtonUtil {

    fun fromStringKey(key: String): HardwareButton.Key {
        return HardwareButton.Key.values().find {
            it.name.equals(key, true)
        } ?: throw IllegalArgumentException("Invalid key: $key")
    }

}
