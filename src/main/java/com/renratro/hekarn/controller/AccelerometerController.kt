/*
 * Exposes the accelerometer to a React Native host and stops the sensor whenever the host pauses
 * or is destroyed, because it registers itself as a lifecycle listener on creation. startListener
 * returns a flow of FloatArray readings and stopListener stops the sensor. Both catch any
 * Exception and return it as a failed Result rather than throwing.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.engine.util.Result
import com.renratro.diag.hardware.sensors.SensorHardware
import com.renratro.hekarn.core.util.ext.startFlow
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import kotlinx.coroutines.flow.Flow

class AccelerometerController(val reactContext: ReactContext) : LifecycleEventListener {
  private val tag = AccelerometerController::class.simpleName

  private var accelerometerSensor: SensorHardware<FloatArray> =
    SensorHardware.accelerometer(reactContext)

  init {
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Resuming does not restart the sensor, so after a pause the caller must call startListener
   * again.
   */
  override fun onHostResume() = Unit

  override fun onHostPause() {
    stopListener()
  }

  override fun onHostDestroy() {
    stopListener()
  }

  fun startListener(): Result<Flow<FloatArray>> = try {
    Result.success(accelerometerSensor.startFlow())
  } catch (e: Exception) {
    Result.failure(e)
  }

  fun stopListener(): Result<Unit> = try {
    Result.success(accelerometerSensor.stop())
  } catch (e: Exception) {
    Result.failure(e)
  }
}
