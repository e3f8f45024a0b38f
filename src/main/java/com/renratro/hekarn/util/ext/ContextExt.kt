/*
 * Asks the package manager whether the device declares a given system feature.
 */
package com.renratro.hekarn.util.ext

import android.content.Context

@Suppress("SpellCheckingInspection")
internal fun Context.hasSystemFeature(featureName: String): Boolean {
    return packageManager.hasSystemFeature(featureName)
}
