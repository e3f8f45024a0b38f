/*
 * Wraps BatteryMonitor for the React host so that callers get a Result instead of an exception.
 * Readings arrive on the main scheduler through an Action1 that forwards each one to the Kotlin
 * callback. Construction registers the controller as a lifecycle listener, and only destroy has an
 * effect, since resume and pause do nothing.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.engine.util.Action1
import com.renratro.diag.engine.util.Result
import com.renratro.diag.execution.Schedulers
import com.renratro.diag.hardware.battery.BatteryMonitor
import com.renratro.diag.hardware.battery.BatterySettings
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Monitors the battery broadcast; each reading reaches onState. Monitoring stops on destroy.
 */
class WirelessChargeController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = WirelessChargeController::class.java.simpleName
    private val batteryMonitor = BatteryMonitor(reactContext)

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
    }

    override fun onHostPause() {
    }

    override fun onHostDestroy() {
        stopScan()
    }

    /**
     * Result.success wraps what BatteryMonitor.startScan returns, and the declared Result<Unit>
     * type makes that value a Unit.
     */
    fun startScan(onState: (Result<BatterySettings>) -> Unit): Result<Unit> = try {
        Result.success(batteryMonitor.startScan(Schedulers.MAIN(), Action1 { onState(it) }))
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun stopScan(): Result<Unit> = try {
        Result.success(batteryMonitor.stopScan())
    } catch (e: Exception) {
        Result.failure(e)
    }
}
