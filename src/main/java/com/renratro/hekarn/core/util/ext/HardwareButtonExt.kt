/*
 * Uppercases a key's enum name using the root locale, so results don't depend on the device
 * language.
 */
package com.renratro.hekarn.core.util.ext

import com.renratro.diag.hardware.keys.HardwareButton

import java.util.Locale

internal fun HardwareButton.Key.nameToUpperCase() = name.uppercase(Locale.ROOT)
