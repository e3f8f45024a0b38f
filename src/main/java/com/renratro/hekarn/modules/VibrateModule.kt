/*
 * Lets JavaScript start a repeated vibration and stop it through VibrationController. Every call
 * settles its promise from the value the controller returns.
 */
package com.renratro.hekarn.modules

import com.renratro.hekarn.controller.VibrationController
import com.renratro.hekarn.util.ext.getIntOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector

class VibrateModule(
    reactContext: ReactApplicationContext
) : HekaNativeModule(reactContext, "VibrateModule") {

    private val tag = VibrateModule::class.java.simpleName
    private val vibrationController = VibrationController(reactContext)
    private val defaultRepetitions = 5

    @ReactMethod
    fun vibrate(options: ReadableMap, promise: Promise) {
        // A missing "times" option or one that is not positive falls back to 5. For example, 0 or
        // -3 becomes 5, while 2 stays 2.
        var times = options.getIntOrDefault("times", defaultRepetitions)
        if (times <= 0) times = defaultRepetitions
        // The promise settles from the value startVibration returns, not when the vibration
        // finishes. The completion callback only writes a debug log.
        vibrationController.startVibration(times) {
            InstrumentInjector.log_d(tag, "Vibration has finished")
        }.onSuccess {
            promise.resolve(null)
        }.onFailure { exception ->
            promise.rejectWithException(tag, exception)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        vibrationController.stopVibration().onSuccess {
            promise.resolve(null)
        }.onFailure { exception ->
            promise.rejectWithException(tag, exception)
        }
    }
}
