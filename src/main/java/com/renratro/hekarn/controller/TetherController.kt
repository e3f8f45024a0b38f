/*
 * Starts and stops the Wi-Fi hotspot through WifiTetheringHardware and reports its state to a
 * callback. startScan either reports ON at once or registers for tethering events before starting
 * the tether. stopScan removes the event registration and then stops the tether. Only host destroy
 * stops the hotspot; pause leaves it running.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.engine.util.Result
import com.renratro.hekarn.core.constants.WifiAPState
import com.renratro.hekarn.core.hardware.WifiTetheringHardware
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Implementation of handling LifeCycle events for the
 * Method Calls.
 */
class TetherController(val reactContext: ReactContext) : LifecycleEventListener {

    private val tag = TetherController::class.java.simpleName
    private val wifiTetheringHw = WifiTetheringHardware.with(reactContext)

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
     * Start the Wifi Hotspot Result
     */
    fun startScan(listener: (WifiAPState) -> Unit): Result<Unit> {
        try {
            // When the hotspot is already on, the listener gets ON immediately and no event
            // subscription is made by this call.
            if (wifiTetheringHw.isEnabled()) {
                listener(WifiAPState.ON)
                return Result.success(Unit)
            }

            // Registering first means the listener is already in place when startTether runs.
            wifiTetheringHw.startTetheringEvents(listener)
            wifiTetheringHw.startTether()

            return Result.success(Unit)
        } catch (e: Exception) {
            return try {
                // An exact match on this message is treated as success. A SecurityException is
                // rewrapped with a location message and keeps the original as its cause. Any other
                // exception is rethrown into the inner catch, so it also becomes a failure.
                if (e.message == "Caller already has an active LocalOnlyHotspot request") {
                    return Result.success(Unit)
                } else if (e is SecurityException) {
                    Result.failure(
                        SecurityException(
                            "Location Permission/Service is not enabled.",
                            e
                        )
                    )
                } else {
                    throw e
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Stop the Wifi Hotspot
     */
    fun stopScan(): Result<Unit> {
        return try {
            // Any exception is returned as a failure. If stopTetheringEvents throws, stopTether is
            // skipped.
            wifiTetheringHw.stopTetheringEvents()
            wifiTetheringHw.stopTether()

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
