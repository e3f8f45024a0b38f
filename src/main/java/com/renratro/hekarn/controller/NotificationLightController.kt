/*
 * Keeps at most one NotificationLEDTester. start ends any previous tester, creates a new one from
 * the config, attaches the listener and starts it. stop drops the tester, then stops and releases
 * it. Pause and resume do nothing, and destroy calls stop.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.diagnostics.notificationled.NotificationLEDConfig
import com.renratro.diag.diagnostics.notificationled.NotificationLEDTester
import com.renratro.diag.diagnostics.notificationled.NotificationLEDTesterListener
import com.renratro.diag.engine.util.Result
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Runs the notification LED tester. It keeps running on pause, as the LED only shows with the
 * screen off, which pauses the host; it is released on destroy.
 */
class NotificationLightController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = NotificationLightController::class.java.simpleName
    /**
     * Set only after NotificationLEDTester.create succeeds.
     */
    private var tester: NotificationLEDTester? = null

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
    }

    override fun onHostPause() {
    }

    override fun onHostDestroy() {
        stop()
    }

    fun start(config: NotificationLEDConfig, listener: NotificationLEDTesterListener): Result<Unit> = try {
        // Ends any earlier tester first, so only one runs.
        stop()
        // A failed create passes its failure through unchanged and nothing is stored; on success
        // the tester is stored before setListener and start.
        NotificationLEDTester.create(reactContext, config).map { tester ->
            this.tester = tester
            tester.setListener(listener)
            tester.start()
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun stop(): Result<Unit> = try {
        val tester = tester
        // Cleared first, so a later stop or start does not reach this tester again.
        this.tester = null
        tester?.stop()
        // Released only after stop returns; if stop throws, the failure Result comes back before
        // release.
        tester?.release()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
