/*
 * React Native view that builds a multi-touch grid test from its props and shows it. pattern,
 * timeout, fillColor and borderColor are read only when startMultiTouchTestPreview runs. That call
 * replaces any earlier test view with a new one from TouchScreenTester. The onComplete and
 * onTimeout callbacks pass to the tester, and missing props fall back to the defaults below.
 */
package com.renratro.hekarn.components

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.renratro.diag.diagnostics.screen.TouchScreenColors
import com.renratro.diag.diagnostics.screen.TouchScreenTester
import com.renratro.hekarn.databinding.LayoutMultitouchscreenViewBinding
import com.renratro.hekarn.util.ext.isArray
import com.renratro.hekarn.util.ext.toArrayListString
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap

/**
 * Hosts a multi-touch grid: every cell marked '1' in the format must be held at the same time.
 */
class MultiTouchScreenView(
    private val reactContext: ReactContext,
    val onComplete: () -> Unit,
    val onTimeout: () -> Unit,
) : FrameLayout(reactContext) {

    private var testView: View? = null
    private lateinit var binding: LayoutMultitouchscreenViewBinding

    /**
     * Used when "format" is not an array: the four corners of a 3 x 3 grid.
     */
    private val defaultPattern = arrayListOf("101", "000", "101")
    /**
     * Used as the tester's timeout whenever no timeout prop has been set.
     */
    private val defaultTimeout = 30L

    companion object {
        const val defaultFillColor = Color.GREEN
        const val defaultHighlightColor = Color.GRAY
        const val defaultBorderColor = Color.BLACK
    }

    var pattern: ReadableMap? = null
    var timeout: Long? = null
        /**
         * Writable only through setTimeout, which widens the Int prop to Long. A null value brings
         * the default back.
         */
        private set
    var fillColor: Int? = null
    var borderColor: Int? = null

    init {
        binding = LayoutMultitouchscreenViewBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun setTimeout(timeout: Int?) {
        this.timeout = timeout?.toLong()
    }

    fun startMultiTouchTestPreview() {
        // The highlight colour is always the default grey; only the fill and border colours come
        // from props.
        val colors = TouchScreenColors
            .builder(fillColor ?: defaultFillColor, defaultHighlightColor)
            .setBorderColor(borderColor ?: defaultBorderColor)
            .build()
        // The default grid is also used when "format" is present but not an array, or when its
        // conversion gives null.
        val format = if (pattern.isArray("format")) {
            pattern?.getArray("format")?.toArrayListString() ?: defaultPattern
        } else {
            defaultPattern
        }
        val touchScreenView = TouchScreenTester.withMultiTouchGrid(
            format,
            colors,
            onComplete,
            { onTimeout() },
            timeout ?: defaultTimeout
        ).getView(reactContext)

        // Made transparent so the hosting layout's background shows behind the grid.
        touchScreenView.setBackgroundColor(Color.TRANSPARENT)
        testView = touchScreenView
        with(binding) {
            // Cleared first, so calling start again replaces the test instead of stacking a second
            // grid.
            lnrLytTestView.removeAllViews()
            lnrLytTestView.addView(
                testView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    fun setError(text: String) {
        with(binding) {
            // Only reveals and fills the error text; the test view stays in place.
            tvError.root.visibility = View.VISIBLE
            tvError.root.text = text
        }
    }

    fun clearError() {
        with(binding) {
            tvError.root.text = ""
            tvError.root.visibility = View.GONE
        }
    }
}
