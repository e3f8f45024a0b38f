/*
 * Exposes Bluetooth scanning to JavaScript as promise-based methods. Each method first checks that
 * Bluetooth hardware exists and rejects if it does not. startScan hands the controller a callback
 * that runs for each scan result: successful results are passed to startScanListener, which emits
 * a "BluetoothScanChanged" event, and failed results are only logged. The promise settles on
 * whether the scan could be started, not on any device being found.
 */
package com.renratro.hekarn.modules

import com.renratro.hekarn.controller.BluetoothController
import com.renratro.hekarn.core.util.BtHardwareUtil
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.fullstory.instrumentation.InstrumentInjector

class BluetoothModule(private val reactContext: ReactApplicationContext) : HekaNativeModule(reactContext, "BluetoothModule") {
    private val tag = BluetoothModule::class.simpleName
    private val bluetoothController = BluetoothController(reactContext)

    @ReactMethod
    fun startScan(promise: Promise) {
        if(!BtHardwareUtil.exists(reactContext)){
            return promise.rejectWithException(tag, UnsupportedOperationException("Bluetooth Hardware does not exist"))
        }
        // Two separate results meet here. The lambda receives each per-device result, while the
        // chained onSuccess and onFailure handle the result that startScan itself returns.
        bluetoothController.startScan { result ->
            result.onSuccess { startScanListener(it) }
                .onFailure { InstrumentInjector.log_e(tag, it.message, it) }
        }
            .onSuccess { promise.resolve(null) }
            .onFailure {
                // A failed start still asks the controller to stop before rejecting. The result of
                // that stop call is ignored.
                bluetoothController.stopScan()
                promise.rejectWithException(tag, it)
            }
    }

    @ReactMethod
    fun stopScan(promise: Promise) {
        if(!BtHardwareUtil.exists(reactContext)){
            return promise.rejectWithException(tag, UnsupportedOperationException("Bluetooth Hardware does not exist"))
        }
        bluetoothController.stopScan()
            .onSuccess { promise.resolve(null) }
            .onFailure {
                // Unlike a failed start, a failed stop is both logged and rejected, and nothing
                // else is attempted.
                InstrumentInjector.log_e(tag, it.message, it)
                promise.rejectWithException(tag, it)
            }
    }

    /**
     * Emits each scanned device name or address to JS
     */
    private val startScanListener: (String) -> Unit = { nameOrAddress: String ->
        reactContext.doEmit(
            "BluetoothScanChanged",
            onDataCreation = {
                Arguments.createMap().apply {
                    // JS listeners read the value under the key "name" whether it holds a name or
                    // an address.
                    putString("name", nameOrAddress)
                }
            },
            onError = {
                InstrumentInjector.log_e(tag, it.message, it)
            }
        )
    }
}
