/*
 * Exposes the ambient light sensor to a React Native host as a flow of Float readings and stops it
 * on host pause or destroy through the lifecycle listener registered at construction. Start and
 * stop wrap any Exception in a failed Result instead of throwing it.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.engine.util.Result
import com.renratro.diag.hardware.sensors.SensorHardware
import com.renratro.hekarn.core.util.ext.startFlow
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import kotlinx.coroutines.flow.Flow

class AmbientLightController(val reactContext: ReactContext) : LifecycleEventListener {
  private val tag = AmbientLightController::class.simpleName

  private var ambientLightSensor: SensorHardware<Float> = SensorHardware.ambientLightSensor(reactContext)

  init {
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Nothing restarts here, so readings resume only after the caller calls startListener again.
   */
  override fun onHostResume() = Unit

  override fun onHostPause() {
    stopListener()
  }

  override fun onHostDestroy() {
    stopListener()
  }

  fun startListener(): Result<Flow<Float>> = try {
    Result.success(ambientLightSensor.startFlow())
  } catch (e: Exception) {
    Result.failure(e)
  }

  fun stopListener(): Result<Unit> = try {
    Result.success(ambientLightSensor.stop())
  } catch (e: Exception) {
    Result.failure(e)
  }
}
