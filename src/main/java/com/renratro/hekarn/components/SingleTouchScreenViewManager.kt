/*
 * Exposes SingleTouchScreenView to React Native, copying each prop onto the view and restarting
 * its test after every change. The view's completion and timeout callbacks become a
 * singleTouchScreenDone direct event, which JavaScript receives through the onDone prop. The
 * event's status is DiagResult(1) on completion and DiagResult(0) on timeout.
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

class SingleTouchScreenViewManager(private val context: ReactApplicationContext) :
    SimpleViewManager<SingleTouchScreenView>() {
    private val tag = SingleTouchScreenViewManager::class.simpleName

    private lateinit var view: SingleTouchScreenView

    override fun getName(): String {
        return "SingleTouchScreenView"
    }

    /**
     * The most recently created view is kept; each view's onDone reports against its own id, so
     * with several instances the event goes to the view that finished.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): SingleTouchScreenView {
        // Declared before assignment so the callbacks can capture it; they read id only when they
        // fire, after React has assigned one.
        lateinit var created: SingleTouchScreenView
        created = SingleTouchScreenView(
            reactContext,
            { onDone(created.id, DiagResult(1)) },
            { onDone(created.id, DiagResult(0)) })
        view = created
        return view
    }

    /**
     * Maps the native event name sent by onDone to the JavaScript prop onDone.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return MapBuilder.of(
            "singleTouchScreenDone",
            MapBuilder.of("registrationName", "onDone"),
        )
    }

    @ReactProp(name = "pattern")
    fun setPattern(view: SingleTouchScreenView, pattern: ReadableMap?) {
        view.pattern = pattern
        updateView(view)
    }

    @ReactProp(name = "timeout")
    fun setTimeout(view: SingleTouchScreenView, timeout: Int?) {
        view.setTimeout(timeout)
        updateView(view)
    }

    @ReactProp(name = "fillColor")
    fun setFillColor(view: SingleTouchScreenView, color: String?) {
        // A colour that cannot be converted falls back to the same default the view uses when
        // nothing is set.
        view.fillColor = color.toColorIntOrDefault(SingleTouchScreenView.defaultFillColor)
        updateView(view)
    }

    @ReactProp(name = "highlightColor")
    fun setHighlightColor(view: SingleTouchScreenView, color: String?) {
        view.highlightColor =
            color.toColorIntOrDefault(SingleTouchScreenView.defaultHighlightColor)
        updateView(view)
    }

    @ReactProp(name = "drawingColor")
    fun setDrawingColor(view: SingleTouchScreenView, color: String?) {
        view.drawingColor =
            color.toColorIntOrDefault(SingleTouchScreenView.defaultDrawingColor)
        updateView(view)
    }

    @ReactProp(name = "borderColor")
    fun setBorderColor(view: SingleTouchScreenView, color: String?) {
        view.borderColor =
            color.toColorIntOrDefault(SingleTouchScreenView.defaultBorderColor)
        updateView(view)
    }

    /**
     * Every prop setter calls this, so each prop change discards the running test and starts a new
     * one with all current settings. On mount, a view given several props is rebuilt once for each
     * prop.
     */
    private fun updateView(view: SingleTouchScreenView) {
        view.clearError()
        view.startSingleTouchTestPreview()
    }

    private fun onDone(viewId: Int, result: DiagResult) {
        // The result goes under status in the event payload, which receiveEvent delivers for the
        // given view id.
        val eventData = Arguments.createMap().apply {
            putDiagResult("status", result)
        }

        context.receiveEvent(
            viewId,
            "singleTouchScreenDone",
            eventData
        )
    }
}
