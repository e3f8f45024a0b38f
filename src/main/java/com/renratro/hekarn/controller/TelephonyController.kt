/*
 * Bridges telephony queries and cell-network scanning to React. The operator name and mobile-data
 * state are read on demand, while scans run on one TelephonyHardware instance created with the
 * controller. Scan start and stop catch exceptions and return them as Result.failure. Host pause
 * and destroy both stop the scan and ignore the result.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.deviceinfo.DeviceInfo
import com.renratro.diag.deviceinfo.telephony.TelephonyInfo
import com.renratro.diag.engine.util.Result
import com.renratro.diag.execution.Schedulers
import com.renratro.diag.hardware.telephony.TelephonyHardware
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Access Telephony APIs
 */
class TelephonyController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = TelephonyController::class.java.simpleName
    private var telephonyHardware: TelephonyHardware = TelephonyHardware.with(reactContext)

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
    }

    override fun onHostPause() {
        stopNetworkScan()
    }

    override fun onHostDestroy() {
        stopNetworkScan()
    }

    /**
     * get the network provider name
     */
    fun getNetworkOperatorName(): Result<String> {
        return try {
            val networkOperatorName =
                TelephonyInfo.getNetworkOperatorName(reactContext)
            // The value from TelephonyInfo is returned as given. Only a thrown exception is turned
            // into a failure here.
            networkOperatorName
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     *  listen for mobile data connection
     */
    fun isMobileDataConnected(onResult: (Result<Boolean>) -> Unit) {
        // The result arrives through onResult rather than a return value. Nothing runs until
        // execute is called with the context.
        val isMobileDataConnected = DeviceInfo.isMobileDataConnected()
            .subscribeResult {
                onResult(it)
            }
        isMobileDataConnected.execute(reactContext)
    }

    /**
     * scan the network or service provider
     */
    fun startNetworkScan(listener: TelephonyHardware.CellsFoundListener): Result<Boolean> {
        return try {
            // The listener is registered with the main scheduler, and the Boolean from the
            // hardware is passed back unchanged.
            Result.success(telephonyHardware.startNetworkScan(Schedulers.MAIN(), listener))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Stop the network scan
     */
    fun stopNetworkScan(): Result<Unit> {
        return try {
            telephonyHardware.stopNetworkScan()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
