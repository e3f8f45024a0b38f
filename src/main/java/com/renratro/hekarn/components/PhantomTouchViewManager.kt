/*
 * Exposes PhantomTouchView to React Native and forwards each view's result to JavaScript as a
 * phantomTouchDone event, received by the onDone prop. Each settings, message or timeout prop
 * clears the view's error and restarts its preview. Completion is sent as status DiagResult(1) and
 * a phantom touch as DiagResult(0).
 */
package com.renratro.hekarn.components

import com.renratro.diag.engine.result.DiagResult
import com.renratro.hekarn.util.ext.putDiagResult
import com.renratro.hekarn.util.ext.receiveEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Every view it creates reports events under its own id; the view field holds the most recently
 * created view.
 */
class PhantomTouchViewManager(
  private val context: ReactApplicationContext
) : SimpleViewManager<PhantomTouchView?>() {

  private val tag = this::class.simpleName
  private lateinit var view: PhantomTouchView

  override fun createViewInstance(reactContext: ThemedReactContext): PhantomTouchView {
    // Declared lateinit so the callbacks can refer to the view being built. They read its id only
    // when they fire, not at construction.
    lateinit var created: PhantomTouchView
    created =
      PhantomTouchView(
        reactContext,
        onComplete = { onDone(created.id, DiagResult(1)) },
        onPhantomTouch = { onDone(created.id, DiagResult(0)) }
      )
    view = created
    return view
  }

  /**
   * The phantomTouchDone key must match the name passed to receiveEvent in onDone, or the event
   * reaches no JavaScript handler.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    return MapBuilder.of(
      "phantomTouchDone", MapBuilder.of("registrationName", "onDone")
    )
  }

  @ReactProp(name = "settings")
  fun setPattern(view: PhantomTouchView, settings: ReadableMap?) {
    view.settings = settings
    updateView(view)
  }

  @ReactProp(name = "message")
  fun setMessage(view: PhantomTouchView, message: String?) {
    view.message = message
    updateView(view)
  }

  @ReactProp(name = "timeout")
  fun setTimeout(view: PhantomTouchView, timeout: Int?) {
    view.setTimeout(timeout)
    updateView(view)
  }

  private fun updateView(view: PhantomTouchView) {
    // Clearing first drops an error left by an earlier update before the preview is rebuilt.
    view.clearError()
    view.startPhantomTouchPreview()
  }

  private fun onDone(viewId: Int, status: DiagResult) {
    val params = Arguments.createMap()
    params.putDiagResult("status", status)
    context.receiveEvent(viewId, "phantomTouchDone", params)
  }

  override fun getName() = "PhantomTouchView"
}
