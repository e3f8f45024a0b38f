/*
 * Hosts a one-cell touch-screen test inside a React Native view and turns its outcome into one of
 * two callbacks. The owner sets message, settings and timeout, then calls
 * startPhantomTouchPreview. That call builds a fresh tester view, swaps it into the inflated
 * layout and colors it from the settings map. A phantom-touch callback reports onPhantomTouch and
 * the finish callback reports onComplete, and the shared hasResult flag lets only the first of
 * them through. setError and clearError toggle an error label and the container's gray background.
 */
package com.renratro.hekarn.components

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.renratro.diag.diagnostics.screen.TouchScreenColors
import com.renratro.diag.diagnostics.screen.TouchScreenTester
import com.renratro.diag.engine.util.Action1
import com.renratro.hekarn.R
import com.renratro.hekarn.databinding.LayoutPhantomtouchViewBinding
import com.renratro.hekarn.util.ext.getHexColorOrDefault
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap

class PhantomTouchView(
  private val reactContext: ReactContext,
  val onComplete: () -> Unit,
  val onPhantomTouch: () -> Unit
) :  FrameLayout(reactContext) {

  private val tag = this::class.simpleName
  private lateinit var binding: LayoutPhantomtouchViewBinding
  private var testView: View? = null
  /**
   * Set by whichever callback fires first. Nothing resets it, so once a result has been reported,
   * a restarted preview reports nothing more.
   */
  private var hasResult = false
  var message: String? = null
  var settings: ReadableMap? = null

  /**
   * Read only when the preview starts, so a change takes effect on the next
   * startPhantomTouchPreview call.
   */
  var timeout: Long? = null
    private set
  private val defaultTimeout = 5L

  init {
    init()
  }

  private fun init() {
    val inflater = LayoutInflater.from(context)
    binding = LayoutPhantomtouchViewBinding.inflate(inflater, this, true)
  }

  /**
   * Widens the prop's Int to Long. A null clears it, and the tester then falls back to
   * defaultTimeout (5).
   */
  fun setTimeout(timeout: Int?) {
    this.timeout = timeout?.toLong()
  }

  fun startPhantomTouchPreview() {
    val touchScreenStyle = TouchScreenColors(
      Color.GREEN,
      Color.GRAY,
      Color.BLACK
    )

    val phantomTouchCallback = Runnable {
      if (!hasResult) {
        onPhantomTouch()
        hasResult = true
      }
    }

    // completed
    val finishedCallback = Action1<Runnable> {
      if (!hasResult) {
        onComplete()
        hasResult = true
      }
    }

    val touchScreenTester =
      TouchScreenTester.withFixedGrid(
        1,
        1,
        touchScreenStyle,
        phantomTouchCallback,
        finishedCallback,
        timeout ?: defaultTimeout
      )

    val view = touchScreenTester.getView(reactContext)
    view.setBackgroundColor(settings.getHexColorOrDefault("bgColor", defaultBgColor))
    testView = view
    // Clearing first keeps a single tester view, since every prop change restarts the preview.
    binding.lnrLytTestView.removeAllViews()
    binding.lnrLytTestView.addView(testView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))

    val msg = message ?: ""
    binding.tvInstruction.text = msg
    binding.tvInstruction.setTextColor(settings.getHexColorOrDefault("textColor", defaultTextColor))
  }

  fun setError(text: String) {
    binding.lnrLytTestContainer.setBackgroundColor(
      ResourcesCompat.getColor(
        resources,
        R.color.light_gray,
        null
      )
    )
    binding.tvError.root.visibility = View.VISIBLE
    binding.tvError.root.text = text
  }

  fun clearError() {
    binding.lnrLytTestContainer.setBackgroundColor(Color.TRANSPARENT)
    binding.tvError.root.text = ""
    binding.tvError.root.visibility = View.GONE
  }

  companion object {
    const val defaultBgColor = Color.TRANSPARENT
    const val defaultTextColor = Color.BLACK
  }
}
