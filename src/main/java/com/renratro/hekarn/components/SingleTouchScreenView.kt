/*
 * Hosts a touch-screen test inside a React Native frame. Colour, timeout and grid settings are
 * stored on this view, and startSingleTouchTestPreview builds a TouchScreenTester view from them
 * and swaps it into the inflated layout. The tester follows either a custom pattern of strings or
 * a fixed grid of rows and columns. It reports through the onComplete and onTimeout callbacks
 * given to the constructor. An error text in the same layout is shown or hidden separately from
 * the test.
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
import com.renratro.hekarn.databinding.LayoutSingletouchscreenViewBinding
import com.renratro.hekarn.util.ext.getIntOrDefault
import com.renratro.hekarn.util.ext.isArray
import com.renratro.hekarn.util.ext.toArrayListString
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap

class SingleTouchScreenView(
    private val reactContext: ReactContext,
    val onComplete: () -> Unit,
    val onTimeout: () -> Unit,
) : FrameLayout(reactContext) {

    private val tag = SingleTouchScreenView::class.simpleName
    private var testView: View? = null
    /**
     * Assigned in init, when the layout is inflated and attached to this frame; every other method
     * reads it.
     */
    private lateinit var binding: LayoutSingletouchscreenViewBinding

    /**
     * Used only when format is an array that cannot be turned into a string list; each string is
     * one row of the custom grid.
     */
    private val defaultCustomPattern = arrayListOf(
        "111111111",
        "100010001",
        "100010001",
        "100010001",
        "100010001",
        "111111111",
        "100010001",
        "100010001",
        "100010001",
        "100010001",
        "111111111",
    )

    private val defaultGridRow = 10
    private val defaultGridColumn = 15
    /**
     * Passed to the tester whenever no timeout has been set.
     */
    private val defaultTimeout = 30L

    /**
     * The view manager uses these same constants when a colour prop cannot be converted.
     */
    companion object {
        const val defaultFillColor = Color.GREEN
        const val defaultHighlightColor = Color.GRAY
        const val defaultDrawingColor = Color.BLACK
        const val defaultBorderColor = Color.BLACK
    }

    var pattern: ReadableMap? = null

    var timeout: Long? = null
        /**
         * Only setTimeout writes it, widening the Int prop to Long; null means defaultTimeout
         * applies at start.
         */
        private set
    var fillColor: Int? = null
    var highlightColor: Int? = null
    var drawingColor: Int? = null
    var borderColor: Int? = null

    init {
        init()
    }

    private fun init() {
        val inflater = LayoutInflater.from(context)
        binding = LayoutSingletouchscreenViewBinding.inflate(inflater, this, true)
    }

    fun setTimeout(timeout: Int?) {
        this.timeout = timeout?.toLong()
    }

    /**
     * start single touch screen test
     */
    fun startSingleTouchTestPreview() {
        // Unset colours fall back to the companion defaults, so a test can start before any colour
        // prop arrives.
        val colors = TouchScreenColors
            .builder(
                fillColor ?: Companion.defaultFillColor,
                highlightColor ?: Companion.defaultHighlightColor
            )
            .also {
                it.setDrawingColor(drawingColor ?: Companion.defaultDrawingColor)
                it.setBorderColor(borderColor ?: Companion.defaultBorderColor)
            }
            .build()

        val touchScreenView = if (pattern.isArray("format")) {
            val patternList =
                pattern?.getArray("format")?.toArrayListString() ?: defaultCustomPattern
            TouchScreenTester.withCustomGrid(
                patternList,
                colors,
                onComplete,
                { onTimeout() },
                timeout ?: defaultTimeout
            ).getView(reactContext)
        } else {
            val gridDimensions = pattern?.getMap("format")
            // x gives rows and y gives columns, each defaulting on its own; for example, {x: 4}
            // yields 4 rows by 15 columns.
            val gridRows = gridDimensions.getIntOrDefault("x", defaultGridRow)
            val gridColumns = gridDimensions.getIntOrDefault("y", defaultGridColumn)
            TouchScreenTester.withFixedGrid(
                gridRows,
                gridColumns,
                colors,
                onComplete,
                { onTimeout() },
                timeout ?: defaultTimeout
            ).getView(reactContext)
        }

        touchScreenView.setBackgroundColor(Color.TRANSPARENT)
        testView = touchScreenView
        with(binding) {
            // Earlier tester views are removed first, so each restart replaces the previous test
            // instead of stacking a second one.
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

    /**
     * The error stays visible until clearError, which the view manager calls before every restart.
     */
    fun setError(text: String) {
        with(binding) {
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
