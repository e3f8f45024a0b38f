/*
 * Wraps the proximity SensorHardware and hands out its readings as a Flow. startListener checks
 * the sensor, records ignorePause and returns the flow. The flag decides whether a host pause
 * stops the sensor. Destroy always stops it, and resume never restarts it.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.engine.util.Result
import com.renratro.diag.hardware.sensors.SensorDistance
import com.renratro.diag.hardware.sensors.SensorHardware
import com.renratro.hekarn.core.util.ext.startFlow
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import kotlinx.coroutines.flow.Flow

/**
 * Proximity readings as a flow. The sensor stops on destroy, and on pause unless ignorePause was
 * asked for; nothing restarts it on resume.
 */
class ProximityController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = ProximityController::class.simpleName

    /**
     * One sensor instance is reused for every start and stop.
     */
    private var proximitySensor: SensorHardware<SensorDistance> =
        SensorHardware.proximitySensor(reactContext)
    /**
     * Reset on each successful startListener; a failed check leaves the previous value.
     */
    private var ignorePause = false

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() = Unit

    override fun onHostPause() {
        // With ignorePause the sensor keeps running while the host is paused.
        if (!ignorePause) stopListener()
    }

    override fun onHostDestroy() {
        stopListener()
    }

    /**
     * Fails when the device has no proximity sensor; otherwise returns the flow built by startFlow
     * from the sensor.
     */
    fun startListener(ignorePause: Boolean): Result<Flow<SensorDistance>> = try {
        if (!proximitySensor.exists()) {
            Result.failure(UnsupportedOperationException("Proximity Sensor does not exist"))
        } else {
            this.ignorePause = ignorePause
            Result.success(proximitySensor.startFlow())
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Also called on pause and destroy, where its Result is ignored.
     */
    fun stopListener(): Result<Unit> = try {
        Result.success(proximitySensor.stop())
    } catch (e: Exception) {
        Result.failure(e)
    }
}
