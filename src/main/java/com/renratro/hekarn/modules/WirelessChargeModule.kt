/*
 * Bridges a wireless-charge scan to JavaScript: start asks the controller to scan, turns each
 * battery reading into a BatteryStatus name and emits it as a "batteryStatusChanged" event, and
 * stop ends the scan. Both a failure to start and a failed reading during the scan stop the scan
 * and reject the start promise. getConstants gives JavaScript the same status names that the
 * events carry, so it can compare against them.
 */
package com.renratro.hekarn.modules

import android.os.BatteryManager
import com.renratro.diag.hardware.battery.BatterySettings
import com.renratro.hekarn.constants.BatteryStatus
import com.renratro.hekarn.controller.WirelessChargeController
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.fullstory.instrumentation.InstrumentInjector

class WirelessChargeModule(
    private val reactContext: ReactApplicationContext
) : HekaNativeModule(reactContext, "WirelessChargeModule") {

    internal val tag = WirelessChargeModule::class.simpleName

    private val wirelessChargeController = WirelessChargeController(reactContext)

    /**
     * Runs once for each successful reading. DISCHARGING and NOT_CHARGING both become UNPLUGGED,
     * and any unlisted code becomes UNKNOWN. An error while building the event map is logged, not
     * thrown.
     */
    private val startScanListener: (BatterySettings) -> Unit = { batterySettings ->
        reactContext.doEmit(
            eventName = "batteryStatusChanged",
            onDataCreation = {
                val batteryStatus: BatteryStatus = when (batterySettings.batteryStatus) {
                    BatteryManager.BATTERY_STATUS_CHARGING -> BatteryStatus.CHARGING
                    BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> BatteryStatus.UNPLUGGED
                    BatteryManager.BATTERY_STATUS_FULL -> BatteryStatus.FULL
                    else -> BatteryStatus.UNKNOWN
                }

                Arguments.createMap().apply {
                    putString(
                        "batteryStatus",
                        batteryStatus.name
                    )
                }
            },
            onError = { error ->
                InstrumentInjector.log_e(tag, error.message, error)
            }
        )
    }

    override fun getConstants(): Map<String, Any> {
        // Each key equals its value; for example, CHARGING maps to "CHARGING".
        return mapOf("BatteryStatus" to BatteryStatus.values().associate {
            it.name to it.name
        })
    }

    @ReactMethod
    fun start(promise: Promise) {
        // onState gets one Result per reading, while startScan's own Result only tells whether the
        // scan began.
        wirelessChargeController.startScan(onState = { result ->
            result.onSuccess { battery ->
                startScanListener(battery)
            }.onFailure {
                // The scan is stopped before rejecting, so a failed reading does not leave it
                // running.
                wirelessChargeController.stopScan()
                promise.rejectWithException(tag, it)
            }
        }).onSuccess {
            promise.resolve(null)
        }.onFailure {
            wirelessChargeController.stopScan()
            promise.rejectWithException(tag, it)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        // Resolves with null only when stopScan reports success.
        wirelessChargeController.stopScan().onSuccess {
            promise.resolve(null)
        }.onFailure {
            promise.rejectWithException(tag, it)
        }
    }
}
