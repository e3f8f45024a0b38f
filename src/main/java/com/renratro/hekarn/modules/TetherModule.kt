/*
 * Bridges Wi-Fi access point state to React Native JavaScript. startScan passes startScanListener
 * to TetherController, which emits each reported WifiAPState as a "TetherChanged" event. stopScan
 * asks the controller to stop. Both methods first check that Wi-Fi hardware exists and reject with
 * UnsupportedOperationException if it does not. getConstants exposes the state names so that
 * JavaScript can match the event payload.
 */
package com.renratro.hekarn.modules

import com.renratro.hekarn.controller.TetherController
import com.renratro.hekarn.core.constants.WifiAPState
import com.renratro.hekarn.core.util.WifiHardwareUtil
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.fullstory.instrumentation.InstrumentInjector

class TetherModule(
    private val reactContext: ReactApplicationContext
) : HekaNativeModule(reactContext, "TetherModule") {

    private val tag = TetherModule::class.java.simpleName
    private val tetherController = TetherController(reactContext)

    /**
     * Sends the enum constant's name as the "state" string. If emitting fails, the error is only
     * logged.
     */
    private val startScanListener: (state: WifiAPState) -> Unit = { state: WifiAPState ->
        reactContext.doEmit("TetherChanged", {
            Arguments.createMap().apply {
                putString("state", state.name)
            }
        }, {
            InstrumentInjector.log_e(tag, it.message, it)
        })
    }

    override fun getConstants(): MutableMap<String, Any> {
        // Maps each enum name to itself, the same string the listener sends.
        return hashMapOf(
            "WifiAPState" to WifiAPState.values().associate { it.name to it.name }
        )
    }

    @ReactMethod
    fun startScan(promise: Promise) {
        // Returning right after the rejection keeps the controller from being called on a device
        // without the hardware.
        if (!WifiHardwareUtil.exists(reactContext)) {
            promise.rejectWithException(
                tag,
                UnsupportedOperationException("Tether Hardware does not exist")
            )
            return
        }
        tetherController.startScan(startScanListener).onSuccess {
            promise.resolve(null)
        }.onFailure { exception ->
            promise.rejectWithException(tag, exception)
        }
    }

    @ReactMethod
    fun stopScan(promise: Promise) {
        // The stop path gets the same hardware check, so stopping on such a device is rejected
        // rather than reaching the controller.
        if (!WifiHardwareUtil.exists(reactContext)) {
            promise.rejectWithException(
                tag,
                UnsupportedOperationException("Tether Hardware does not exist")
            )
            return
        }
        tetherController.stopScan().onSuccess {
            promise.resolve(null)
        }.onFailure { exception ->
            promise.rejectWithException(tag, exception)
        }
    }
}
