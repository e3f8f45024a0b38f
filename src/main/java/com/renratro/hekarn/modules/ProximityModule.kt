/*
 * Bridges proximity sensor readings to JavaScript. start asks ProximityController for a listener,
 * resolves the promise, then collects the returned stream in moduleScope. Each SensorDistance is
 * pushed through startListener as a ProximityChanged event. stop ends the controller's listener
 * and reports the outcome, and getConstants exposes the SensorDistance names so scripts can
 * compare them against proximityStatus.
 */
package com.renratro.hekarn.modules

import com.renratro.diag.hardware.sensors.SensorDistance
import com.renratro.hekarn.controller.ProximityController
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.fullstory.instrumentation.InstrumentInjector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class ProximityModule(private val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "ProximityModule") {

  private val tag = ProximityModule::class.simpleName

  private val proximityController = ProximityController(reactContext)


  /**
   * Runs once per collected reading and sends the enum name under proximityStatus; if the emit
   * fails, the error is logged instead of thrown.
   */
  val startListener: (SensorDistance) -> Unit = { proximity ->
    reactContext.doEmit(
    "ProximityChanged",
      onDataCreation = {
      Arguments.createMap().apply {
        putString("proximityStatus", proximity.name)
      }
    },
    onError = { exception ->
      InstrumentInjector.log_e(tag, exception.message, exception)
    }
   )
  }
  override fun getConstants(): MutableMap<String, Any> {
    // Each SensorDistance name maps to itself, nested under a SensorDistance key.
    return hashMapOf("SensorDistance" to SensorDistance.values().associate { it.name to it.name })
  }

  @ReactMethod
  fun start(promise: Promise) {
    proximityController.startListener(ignorePause = true)
      .onSuccess { it ->
        promise.resolve(null)
        // The promise resolves before any reading arrives, and collection then runs in
        // moduleScope, detached from this call.
        moduleScope.launch {
          it.collect { distance -> startListener(distance) }
        }
      }
      .onFailure {
        // A failed start still calls stopListener before rejecting.
        proximityController.stopListener()
        promise.rejectWithException(tag, it)
      }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    proximityController.stopListener()
      .onSuccess {
        promise.resolve(null)
      }.onFailure {
        promise.rejectWithException(tag, it)
      }
  }
}
