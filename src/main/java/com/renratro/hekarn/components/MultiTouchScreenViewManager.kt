/*
 * Turns the MultiTouchScreenView into a React Native component. Each prop setter stores its value
 * on the view and then restarts the test preview. The view is built with two completion callbacks,
 * and both lead to onDone. onDone sends a "multiTouchScreenDone" event carrying a DiagResult,
 * which JavaScript receives through its onDone prop.
 */
package com.renratro.hekarn.components

import com.renratro.diag.engine.result.DiagResult
import com.renratro.hekarn.util.ext.putDiagResult
import com.renratro.hekarn.util.ext.receiveEvent
import com.renratro.hekarn.util.ext.toColorIntOrDefault
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class MultiTouchScreenViewManager(private val context: ReactApplicationContext) :
    SimpleViewManager<MultiTouchScreenView>() {
    /**
     * Reassigned on every createViewInstance, so it holds only the most recently created view.
     */
    private lateinit var view: MultiTouchScreenView

    override fun getName(): String {
        return "MultiTouchScreenView"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): MultiTouchScreenView {
        // A lateinit local lets the callbacks refer to the view before the constructor returns;
        // they read created.id only when they fire, after the assignment.
        lateinit var created: MultiTouchScreenView
        // The first callback reports DiagResult(1) and the second reports DiagResult(0), each for
        // this view's id.
        created = MultiTouchScreenView(
            reactContext,
            { onDone(created.id, DiagResult(1)) },
            { onDone(created.id, DiagResult(0)) })
        view = created
        return view
    }

    /**
     * Maps the native event name that onDone sends to the onDone prop name on the JavaScript side.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return MapBuilder.of(
            "multiTouchScreenDone",
            MapBuilder.of("registrationName", "onDone"),
        )
    }

    @ReactProp(name = "pattern")
    fun setPattern(view: MultiTouchScreenView, pattern: ReadableMap?) {
        view.pattern = pattern
        updateView(view)
    }

    @ReactProp(name = "timeout")
    fun setTimeout(view: MultiTouchScreenView, timeout: Int?) {
        view.setTimeout(timeout)
        updateView(view)
    }

    @ReactProp(name = "fillColor")
    fun setFillColor(view: MultiTouchScreenView, color: String?) {
        // The string is converted with toColorIntOrDefault, passing the view's default fill color.
        view.fillColor = color.toColorIntOrDefault(MultiTouchScreenView.defaultFillColor)
        updateView(view)
    }

    @ReactProp(name = "borderColor")
    fun setBorderColor(view: MultiTouchScreenView, color: String?) {
        view.borderColor = color.toColorIntOrDefault(MultiTouchScreenView.defaultBorderColor)
        updateView(view)
    }

    /**
     * Called after every prop change, so any prop update clears the shown error and starts the
     * preview again.
     */
    private fun updateView(view: MultiTouchScreenView) {
        view.clearError()
        view.startMultiTouchTestPreview()
    }

    /**
     * Puts the result under "status" and dispatches it to the view with the given id.
     */
    private fun onDone(viewId: Int, result: DiagResult) {
        val eventData = Arguments.createMap().apply {
            putDiagResult("status", result)
        }
        context.receiveEvent(viewId, "multiTouchScreenDone", eventData)
    }
}
