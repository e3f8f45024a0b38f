package com.renratro.hekarn.controller

import com.renratro.diag.engine.util.Result
import com.renratro.diag.hardware.vibrator.VibratorHardware
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Vibrates a number of times, each a pulse of onMillis then a pause of offMillis. Vibration stops
 * when the host pauses or is destroyed.
 */
class VibrationController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = VibrationController::class.java.simpleName
    private val vibratorHardware: VibratorHardware = VibratorHardware.with(reactContext)
    private val onMillis = 500L
    private val offMillis = 500L

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
    }

    override fun onHostPause() {
        stopVibration()
    }

    override fun onHostDestroy() {
        stopVibration()
    }

    fun startVibration(times: Int, onFinish: () -> Unit): Result<Unit> = try {
        if (!vibratorHardware.exists()) {
            Result.failure(UnsupportedOperationException("Vibrator Hardware does not exist"))
        } else {
            // The pattern starts with no delay; each time adds a pulse and a pause.
            val pattern = longArrayOf(0L) + (1..times).flatMap { listOf(onMillis, offMillis) }
            // onFinish is passed to the hardware to run when the pattern ends.
            Result.success(vibratorHardware.startVibration(pattern, Runnable { onFinish() }))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun stopVibration(): Result<Unit> = try {
        Result.success(vibratorHardware.stopVibration())
    } catch (e: Exception) {
        Result.failure(e)
    }
}
