/*
 * Drives an NfcScanner in reader mode on the current Activity. A non-null listener marks an active
 * scan request. On pause the scanner is stopped but kept, with its listener. On resume the same
 * scanner starts again. stopScan discards both. Tag results reach the listener on the main
 * scheduler.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.deviceinfo.nfc.NFCTechnology
import com.renratro.diag.engine.util.Action1
import com.renratro.diag.engine.util.Result
import com.renratro.diag.execution.Interval
import com.renratro.diag.execution.Schedulers
import com.renratro.diag.hardware.nfc.NfcScanner
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Reads NFC tags in reader mode on the current Activity. Reader mode needs a resumed Activity, so
 * it is disabled on pause and enabled again on resume.
 */
class NfcController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = NfcController::class.java.simpleName
    private var scanner: NfcScanner? = null
    /**
     * Non-null only while a scan is requested; pause and resume depend on it.
     */
    private var listener: Action1<String>? = null

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
        // Restarts the kept scanner with the same listener after a pause.
        listener?.let { scanner?.startScan(Schedulers.MAIN(), it) }
    }

    override fun onHostPause() {
        // Keeps scanner and listener for the resume; a stop failure here is swallowed.
        if (listener != null) runCatching { scanner?.stopScan() }
    }

    override fun onHostDestroy() {
        stopScan()
    }

    /**
     * presenceCheckDelay is in seconds.
     */
    fun startScan(technology: NFCTechnology, presenceCheckDelay: Int, listener: Action1<String>): Result<Unit> = try {
        // Without a current Activity the call fails before stopScan, so any running scan keeps
        // running.
        val activity = reactContext.currentActivity
            ?: throw IllegalStateException("No current Activity for NFC reader mode")
        stopScan()
        // A presenceCheckDelay of 2 becomes Interval.seconds(2).
        val scanner = NfcScanner(activity, technology, Interval.seconds(presenceCheckDelay.toLong()))
        scanner.startScan(Schedulers.MAIN(), listener)
        // Stored only after startScan returns, so a failed start leaves the controller with no
        // scan.
        this.scanner = scanner
        this.listener = listener
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun stopScan(): Result<Unit> = try {
        val scanner = scanner
        // Cleared before stopping, so a failing stopScan still leaves no scan recorded.
        this.scanner = null
        listener = null
        scanner?.stopScan()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
