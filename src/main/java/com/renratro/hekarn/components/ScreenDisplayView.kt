/*
 * Builds a display test from a React Native prop array and shows its view until the tester reports
 * completion. startScreenDisplayPreview picks settings over patterns and converts each entry into
 * a ScreenDiagSettingItem. An entry becomes either an image drawable with text along the bottom or
 * a solid background color with centered text, and the list goes to DisplayTester along with the
 * current activity. Any failure in conversion or setup is logged and shown as a localized
 * invalid-props error instead of a tester view. When the tester finishes, onComplete is called.
 */
package com.renratro.hekarn.components

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.renratro.diag.diagnostics.screen.DisplayTester
import com.renratro.diag.engine.model.ScreenDiagSettingItem
import com.renratro.hekarn.R
import com.renratro.hekarn.databinding.LayoutScreendisplayViewBinding
import com.renratro.hekarn.modules.LocalizationModule
import com.renratro.hekarn.util.ext.getIdentifier
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.renratro.hekarn.util.ext.isEmpty
import com.renratro.hekarn.util.ext.orEmpty
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.fullstory.instrumentation.InstrumentInjector

/**
 * Supports both Color for background color and drawable resource name for background image
 */

class ScreenDisplayView(
  private val reactContext: ReactContext, val onComplete: () -> Unit) : FrameLayout(reactContext) {

  private val tag = this::class.simpleName
  private val l10n = LocalizationModule.of()
  private lateinit var binding: LayoutScreendisplayViewBinding
  private var testView: View? = null
  private val defaultMessage = "Please tap the screen to continue"
  var message: String? = null

  var patterns: ReadableArray? = null
  var settings: ReadableArray? = null

  init {
    init()
  }

  private fun init() {
    val inflater = LayoutInflater.from(context)
    binding = LayoutScreendisplayViewBinding.inflate(inflater, this, true)
  }

  fun startScreenDisplayPreview() {
    // Any exception here falls to the catch, which leaves the previous test view in place.
    // Examples are empty props, a bad color string, an out-of-range brightness or a null current
    // activity.
    val displayTester = try {
      val screenSettingItems = when {
        // patterns is read only when settings counts as empty.
        !settings.isEmpty() -> convertPropToScreenSettings(settings.orEmpty())
        !patterns.isEmpty() -> convertPropToScreenSettings(patterns.orEmpty())
        else -> throw IllegalArgumentException("No settings/patterns was found")
      }

      DisplayTester(reactContext.currentActivity!!, screenSettingItems)
    } catch (e: Exception) {
      InstrumentInjector.log_e(tag, e.message, e)
      val msg = l10n.getString(R.string.invalid_props)
      setError(msg)
      return
    }

    testView = displayTester.testView
    binding.lnrLytTestView.removeAllViews()
    binding.lnrLytTestView.addView(testView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))

    displayTester.start { onComplete() }
  }

  private fun convertPropToScreenSettings(patterns: ReadableArray): List<ScreenDiagSettingItem> {
    return ArrayList<ScreenDiagSettingItem>().apply {
      for (i in 0 until patterns.size()) {
        val pattern = patterns.getMap(i)!!

        val brightness = pattern.getDouble("brightness").toFloat()
        // Both ends are allowed, so 0 and 1 pass while 1.5 or -0.1 throws.
        if(brightness > 1f || brightness < 0) {
          throw IllegalArgumentException("brightness must be a value between 0 and 1")
        }
        // Lowercased before lookup, so Splash and splash name the same resource.
        val bgImageName = pattern.getStringOrDefault("image", "").lowercase()

        if (bgImageName.isNotEmpty()) {
          val resId = reactContext.getIdentifier(bgImageName, "drawable")
          // An unknown image name yields 0 and the entry is skipped without error, so the result
          // can be shorter than the prop array.
          if (resId != 0) {
            val drawable =
              AppCompatResources.getDrawable(
                reactContext,
                resId
              )

            val textColor = Color.parseColor(pattern.getString("textColor")!!)
            val text = message ?: defaultMessage;
            // Image fills the view, text is placed at the bottom center
            val imageSettings = ScreenDiagSettingItem.getImageSettings(
              drawable,
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT,
              textColor,
              text,
              Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
              brightness
            )

            this.add(imageSettings)
          }
        } else {
          // bgColor is checked before backgroundColor. With neither key the background stays
          // transparent.
          var bgColor = Color.TRANSPARENT
          if (pattern.hasKey("bgColor")) {
            bgColor = Color.parseColor(pattern.getString("bgColor")!!)
          } else if (pattern.hasKey("backgroundColor")) {
            bgColor = Color.parseColor(pattern.getString("backgroundColor")!!)
          }
          // Unlike the background, textColor has no fallback. A missing or unparsable value throws
          // and ends the whole conversion.
          val textColor = Color.parseColor(pattern.getString("textColor")!!)
          val text = message ?: defaultMessage;
          val colorSettings = ScreenDiagSettingItem.getColorSettings(
            bgColor,
            textColor,
            text,
            Gravity.CENTER,
            brightness
          )
          this.add(colorSettings)
        }
      }
    }
  }

  fun setError(text: String) {
    binding.tvError.root.visibility = View.VISIBLE
    binding.tvError.root.text = text
  }

  fun clearError() {
    binding.tvError.root.text = ""
    binding.tvError.root.visibility = View.GONE
  }
}
