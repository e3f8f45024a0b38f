/*
 * Exposes cellular network data to React Native JavaScript: the operator name, whether mobile data
 * is connected, and a cell scan whose results are pushed as "TelephonyChanged" events. Each bridge
 * method hands its work to TelephonyController and turns the value it gets back into a promise
 * outcome: a success resolves, and a failure is rejected through rejectWithException with the
 * class tag. startScan registers startScanListener, which emits one event per cell, and stopScan
 * ends the scan.
 */
package com.renratro.hekarn.modules

import com.renratro.diag.hardware.telephony.NetworkCell
import com.renratro.hekarn.constants.NetworkCellTechnology
import com.renratro.hekarn.controller.TelephonyController
import com.renratro.hekarn.core.util.ext.cellTechnology
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.fullstory.instrumentation.InstrumentInjector

class TelephonyModule(
    private val reactContext: ReactApplicationContext
) : HekaNativeModule(reactContext, "TelephonyModule") {

    private val tag: String = TelephonyModule::class.java.simpleName
    private val telephonyController = TelephonyController(reactContext)

    /**
     * Builds one event map per cell. Signal strength and level are widened to double for the
     * bridge map. If emitting fails, the third lambda only logs the throwable.
     */
    private val startScanListener: (networkCell: NetworkCell) -> Unit =
        { networkCell: NetworkCell ->
            reactContext.doEmit("TelephonyChanged", {
                Arguments.createMap().apply {
                    putString("type", networkCell.cellTechnology.key)
                    putDouble("strength", networkCell.signalStrength.toDouble())
                    putDouble("level", networkCell.signalLevel.toDouble())
                    putBoolean("isRegistered", networkCell.isRegistered)
                }
            }, {
                InstrumentInjector.log_e(tag, it.message, it)
            })
        }

    /**
     * Each technology key is mapped to itself, so JavaScript can compare NetworkType entries
     * directly with the "type" string in scan events.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return hashMapOf(
            "NetworkType" to NetworkCellTechnology.values().associate { it.key to it.key }
        )
    }

    @ReactMethod
    fun getOperatorName(promise: Promise) {
        telephonyController.getNetworkOperatorName().onSuccess { name ->
            val event = Arguments.createMap().apply { putString("name", name) }
            promise.resolve(event)
        }.onFailure { exception ->
            promise.rejectWithException(tag, exception)
        }
    }

    @ReactMethod
    fun isMobileDataConnected(promise: Promise) {
        // The connection state arrives through a callback, so the promise is settled inside it
        // rather than when this method returns.
        telephonyController.isMobileDataConnected {
            it.onSuccess { isConnected ->
                val event = Arguments.createMap().apply { putBoolean("isConnected", isConnected) }
                promise.resolve(event)
            }.onFailure { exception ->
                promise.rejectWithException(tag, exception)
            }
        }
    }

    @ReactMethod
    fun startScan(promise: Promise) {
        // There are two levels of result here. The inner callback gets each batch of cells, and a
        // failed batch is only logged. The outer result only says whether the scan started.
        telephonyController.startNetworkScan { cells ->
            cells.onSuccess {
                it.forEach(startScanListener)
            }.onFailure { ex ->
                InstrumentInjector.log_e(tag, ex.message, ex)
            }
        }.onSuccess {
            // The promise resolves once the scan has started, before any cells are reported.
            promise.resolve(null)
        }.onFailure { exception ->
            telephonyController.stopNetworkScan()
            // The scan is stopped before rejecting, and the result of that stop call is ignored.
            promise.rejectWithException(tag, exception)
        }
    }

    @ReactMethod
    fun stopScan(promise: Promise) {
        telephonyController.stopNetworkScan().onSuccess {
            promise.resolve(null)
        }.onFailure { exception ->
            promise.rejectWithException(tag, exception)
        }
    }
}
