/*
 * Wraps a BtDeviceScanner for the current context and turns its exceptions into failure Results.
 * startScan passes scan results to the listener on the main scheduler. Host pause and destroy both
 * stop the scan, and resume does not restart it.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.engine.util.Action1
import com.renratro.diag.engine.util.Result
import com.renratro.diag.execution.Schedulers
import com.renratro.diag.hardware.bluetooth.BtDeviceScanner
import com.renratro.diag.hardware.bluetooth.BtHardware
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Scans for Bluetooth devices; each device name, or a scan failure, reaches the listener. The scan
 * stops when the host pauses or is destroyed.
 */
class BluetoothController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = BluetoothController::class.java.simpleName
    /**
     * One scanner is built per controller and reused for every scan.
     */
    private val scanner = BtDeviceScanner(BtHardware.with(reactContext))

    init {
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * A scan stopped by a pause is not restarted here; the caller must start it again.
     */
    override fun onHostResume() {
    }

    override fun onHostPause() {
        stopScan()
    }

    override fun onHostDestroy() {
        stopScan()
    }

    /**
     * An exception from starting the scan is returned as a failure, and the listener is not
     * called.
     */
    fun startScan(listener: (Result<String>) -> Unit): Result<Unit> = try {
        Result.success(scanner.startScan(Schedulers.MAIN(), Action1 { listener(it) }))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Also called on pause and destroy, where its Result is ignored.
     */
    fun stopScan(): Result<Unit> = try {
        Result.success(scanner.stopScan())
    } catch (e: Exception) {
        Result.failure(e)
    }
}
