/*
 * Gets the current display: the context's own display from Android R on, otherwise the current
 * activity's default display; a null in either case throws.
 */
package com.renratro.hekarn.util.ext

import android.os.Build
import android.view.Display
import com.facebook.react.bridge.ReactContext

internal fun ReactContext.getDisplayCompat(): Display {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        display!!
    } else {
        @Suppress("DEPRECATION")
        currentActivity!!.windowManager.defaultDisplay
    }
}
