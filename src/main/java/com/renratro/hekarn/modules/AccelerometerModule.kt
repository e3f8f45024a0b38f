/*
 * Forwards accelerometer readings to JavaScript as "AccelerometerChanged" events. start asks the
 * controller for a flow of readings and resolves its promise as soon as that flow is available. It
 * then collects the flow in moduleScope, keeping only the newest reading in each interval. stop
 * asks the controller to stop and settles its promise from the result.
 */
package com.renratro.hekarn.modules

import com.renratro.hekarn.controller.AccelerometerController
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.getIntOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch

class AccelerometerModule(private val reactContext: ReactApplicationContext) :
    HekaNativeModule(reactContext, "AccelerometerModule") {
    private val tag: String? = AccelerometerModule::class.simpleName

    private val accelerometerController = AccelerometerController(reactContext)
    /**
     * Sampling period in milliseconds, used when the options map has no "interval" key.
     */
    private val defaultTimerInterval = 100

    private val startListener: (FloatArray) -> Unit = { xyz ->
        if (xyz.isEmpty()) {
            // An empty array is only logged; it is still emitted, as an empty "vectorValue" list.
            InstrumentInjector.log_d(tag, "sendEvent: data is empty")
        }
        reactContext.doEmit("AccelerometerChanged",
            {
                // The payload is a map holding one key, "vectorValue", set to the reading array as
                // a bridge array.
                val array = Arguments.makeNativeArray<Any>(xyz)
                Arguments.createMap().apply { putArray("vectorValue", array) }
            },
            { exception -> InstrumentInjector.log_e(tag, exception.message, exception) })
    }

    @ReactMethod
    fun start(options: ReadableMap, promise: Promise) {
        // For example, {interval: 250} keeps one reading every 250 ms, while {} falls back to 100
        // ms.
        val timerInterval = options.getIntOrDefault("interval", defaultTimerInterval).toLong()

        accelerometerController.startListener()
            .onSuccess { dataFlow ->
                promise.resolve(null)

                // The promise is already resolved here, so JavaScript learns of success before the
                // first event arrives.
                moduleScope.launch {
                    dataFlow
                        .sample(timerInterval) // sample the newest item each `timerInterval`
                        .collect { startListener(it) }
                }
            }
            .onFailure { e ->
                accelerometerController.stopListener()
                // If start fails, the controller is told to stop before the promise is rejected.
                promise.rejectWithException(tag, e)
            }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        // The promise follows the controller's stop result: it resolves with null or rejects with
        // the error.
        accelerometerController.stopListener()
            .onSuccess {
                promise.resolve(null)
            }
            .onFailure { e ->
                promise.rejectWithException(tag, e)
            }
    }
}
