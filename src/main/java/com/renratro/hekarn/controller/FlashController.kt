/*
 * Wraps FlashHardware2 for the current context. Calls return a Result, and exceptions become
 * failures. Host pause and destroy both turn the flash off, and resume does not turn it back on.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.engine.util.Result
import com.renratro.diag.execution.Interval
import com.renratro.diag.execution.Schedulers
import com.renratro.diag.hardware.flash.FlashHardware2
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Turns the torch on for a duration; it is turned off when the host pauses or is destroyed.
 */
class FlashController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = FlashController::class.java.simpleName
    private val flashHardware: FlashHardware2 = FlashHardware2.with(reactContext)

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
    }

    override fun onHostPause() {
        turnOffFlash()
    }

    override fun onHostDestroy() {
        turnOffFlash()
    }

    /**
     * Fails without calling the hardware when no flash exists; otherwise returns the hardware's
     * own Result, and onElapsed runs on the main scheduler once the duration has passed.
     */
    fun turnOnFlash(duration: Interval, onElapsed: () -> Unit): Result<Boolean> = try {
        if (!flashHardware.exists()) {
            Result.failure(UnsupportedOperationException("Flash Hardware does not exist"))
        } else {
            flashHardware.on(duration, Schedulers.MAIN(), Runnable { onElapsed() })
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Returns the hardware's Result; also called on pause and destroy, where the Result is
     * ignored.
     */
    fun turnOffFlash(): Result<Boolean> = try {
        flashHardware.off()
    } catch (e: Exception) {
        Result.failure(e)
    }
}
