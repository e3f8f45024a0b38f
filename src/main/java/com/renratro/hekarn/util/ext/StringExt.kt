package com.renratro.hekarn.util.ext

import android.graphics.Color

/**
 * A null receiver or unparsable text, such as "blue-ish", keeps the default.
 */
internal fun String?.toColorIntOrDefault(defaultValue: Int): Int {
    var color = defaultValue
    this?.let {
        try {
            color = Color.parseColor(this)
        } catch (e: Exception) {
            // Not a parsable color; keep the default.
        }
    }
    return color
}
