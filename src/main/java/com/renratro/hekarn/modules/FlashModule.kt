/*
 * Lets JavaScript turn the device flash on for a duration and off again through FlashController.
 * Each promise resolves with null when the controller's returned result succeeds and is rejected
 * with the failure otherwise.
 */
package com.renratro.hekarn.modules

import com.renratro.diag.execution.Interval
import com.renratro.hekarn.controller.FlashController
import com.renratro.hekarn.util.ext.getIntOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector

class FlashModule(reactContext: ReactApplicationContext) : HekaNativeModule(reactContext, "FlashModule") {
  private val tag = FlashModule::class.simpleName
  private val flashController = FlashController(reactContext)

  /** Default duration to turn flash on for in seconds */
  private val defaultDuration: Int = 5

  @Suppress("unused")
  @ReactMethod
  fun start(options: ReadableMap, promise: Promise) {
    // A missing duration falls back to 5, so an empty options map keeps the flash on for five
    // seconds.
    val duration = Interval.seconds(options.getIntOrDefault("duration", defaultDuration).toLong())

    // The trailing lambda only logs when the duration elapses; the promise settles from the result
    // turnOnFlash returns, apart from this callback.
    flashController.turnOnFlash(duration) {
      InstrumentInjector.log_d(tag, "Flash duration has elapsed")
    }
      .onSuccess {
        promise.resolve(null)
      }
      .onFailure {
        promise.rejectWithException(tag, it)
      }
  }

  @Suppress("unused")
  @ReactMethod
  fun stop(promise: Promise) {
    flashController.turnOffFlash()
      .onSuccess {
        promise.resolve(null)
      }
      .onFailure {
        promise.rejectWithException(tag, it)
      }
  }
}
