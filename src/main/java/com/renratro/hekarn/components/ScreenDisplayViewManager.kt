/*
 * Registers ScreenDisplayView with React Native and relays its completion as a screenDisplayDone
 * event with no payload, received by the JavaScript onDone prop. Each settings, patterns or
 * message prop clears the view's error and rebuilds its preview. A view given several props
 * therefore restarts the test once per prop.
 */
package com.renratro.hekarn.components

import com.renratro.hekarn.util.ext.receiveEvent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Like the phantom-touch manager, it keeps the last created view, and each view's events go to
 * its own id.
 */
class ScreenDisplayViewManager(
  private val reactContext: ReactApplicationContext) : SimpleViewManager<ScreenDisplayView?>() {

  private val tag = this::class.simpleName
  private lateinit var view: ScreenDisplayView

  override fun createViewInstance(reactContext: ThemedReactContext): ScreenDisplayView {
    lateinit var created: ScreenDisplayView
    // The lambda reads created.id only when the test finishes, so it uses the id the view holds by
    // then.
    created = ScreenDisplayView(reactContext) { onDone(created.id) }
    view = created
    return view
  }

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    return MapBuilder.of(
        "screenDisplayDone", MapBuilder.of("registrationName", "onDone")
    )
  }

  @ReactProp(name = "settings")
  fun setSettings(view: ScreenDisplayView, settings: ReadableArray?) {
    view.settings = settings
    updateView(view)
  }

  @ReactProp(name = "patterns")
  fun setPatterns(view: ScreenDisplayView, patterns: ReadableArray?) {
    view.patterns = patterns
    updateView(view)
  }

  @ReactProp(name = "message")
  fun setMessage(view: ScreenDisplayView, message: String?) {
    view.message = message
    updateView(view)
  }

  private fun updateView(view: ScreenDisplayView) {
    // While settings and patterns are both still empty, the preview shows its invalid-props error.
    // Clearing here removes that error once a later prop brings data.
    view.clearError()
    view.startScreenDisplayPreview()
  }

  private fun onDone(viewId: Int) {
    reactContext.receiveEvent(viewId, "screenDisplayDone")
  }

  override fun getName(): String {
    return "ScreenDisplayView"
  }
}
