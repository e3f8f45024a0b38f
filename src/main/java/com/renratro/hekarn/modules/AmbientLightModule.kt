/*
 * Forwards ambient light readings to JavaScript as "AmbientLightChanged" events. It follows the
 * same start and stop flow as the accelerometer module. Unlike that module, it has no sampling
 * interval, so every value the controller's flow produces becomes an event.
 */
package com.renratro.hekarn.modules

import com.renratro.hekarn.controller.AmbientLightController
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.fullstory.instrumentation.InstrumentInjector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class AmbientLightModule(private val reactContext: ReactApplicationContext) :
    HekaNativeModule(reactContext, "AmbientLightModule") {
    private val tag: String? = AmbientLightModule::class.simpleName

    private val ambientLightController = AmbientLightController(reactContext)

    /**
     * Each lux value is widened from Float to Double and sent under the key "luxUnits".
     */
    private val startListener: (Float) -> Unit = {
        reactContext.doEmit("AmbientLightChanged",
            { Arguments.createMap().apply { putDouble("luxUnits", it.toDouble()) } },
            { exception -> InstrumentInjector.log_e(tag, exception.message, exception) })
    }

    @ReactMethod
    fun start(promise: Promise) {
        ambientLightController.startListener()
            .onSuccess { dataFlow ->
                promise.resolve(null)

                // Every value is collected and emitted, so the event rate equals the controller's
                // emission rate.
                moduleScope.launch {
                    dataFlow.collect { startListener(it) }
                }
            }
            .onFailure { e ->
                ambientLightController.stopListener()
                // The controller is stopped before rejecting, so a failed start does not leave the
                // listener requested.
                promise.rejectWithException(tag, e)
            }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        // The promise resolves with null on success or rejects with the controller's error.
        ambientLightController.stopListener()
            .onSuccess {
                promise.resolve(null)
            }
            .onFailure { e ->
                promise.rejectWithException(tag, e)
            }
    }
}
