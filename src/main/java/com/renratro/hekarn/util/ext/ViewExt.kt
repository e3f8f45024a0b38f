/*
 * Returns a Runnable that measures the view, then lays it out at its current bounds; null sizes
 * mean the width and height at run time, and null modes mean EXACTLY.
 */
package com.renratro.hekarn.util.ext

import android.view.View

internal fun View.measureAndLayoutRunnable(
    width: Int? = null,
    height: Int? = null,
    widthMode: Int? = null,
    heightMode: Int? = null
): Runnable {
    return Runnable {
        measure(
            View.MeasureSpec.makeMeasureSpec(width ?: this.width, widthMode ?: View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height ?: this.height, heightMode ?: View.MeasureSpec.EXACTLY)
        )
        layout(
            left,
            top,
            right,
            bottom
        )
    }
}
