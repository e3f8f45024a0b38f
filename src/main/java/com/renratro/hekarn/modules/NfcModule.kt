/*
 * Lets React Native start and stop NFC tag scanning through NfcController. startScan checks for
 * NFC hardware and parses the requested technology before starting the controller with a listener.
 * Each scanned tag id is then pushed to JavaScript as an NfcScanChanged event, while the start and
 * stop promises only report whether the controller call succeeded.
 */
package com.renratro.hekarn.modules

import com.renratro.diag.deviceinfo.nfc.NFCTechnology
import com.renratro.diag.engine.util.Action1
import com.renratro.hekarn.controller.NfcController
import com.renratro.hekarn.core.util.NfcHardwareUtil
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector

class NfcModule(private val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "NfcModule") {
  
  private val tag = NfcModule::class.simpleName
  
  private val nfcController = NfcController(reactContext)
  
  /**
   * Failures while emitting an event are only logged here, not passed to any promise.
   */
  private val startScanListener = Action1<String> { tagId ->
    reactContext.doEmit("NfcScanChanged",
      { Arguments.createMap().apply { putString("tagId", tagId) } }, {
        InstrumentInjector.log_e(tag, it.message, it)
      })
  }
  
  @ReactMethod
  fun startScan(options: ReadableMap?, promise: Promise) {
    if (!NfcHardwareUtil.exists(reactContext)) {
      promise.rejectWithException(
        tag,
        UnsupportedOperationException("NFC Hardware does not exist")
      )
      return
    }
    val technology = try {
      // Enum valueOf is case-sensitive and throws on an empty or unknown name, which the catch
      // turns into an Invalid Technology rejection.
      NFCTechnology.valueOf(options.getStringOrDefault("technology", ""))
    } catch (e: Exception) {
      promise.rejectWithException(tag, IllegalArgumentException("Invalid Technology"))
      return
    }
    
    nfcController.startScan(technology, 1, startScanListener)
      .onSuccess {
        promise.resolve(null)
      }
      .onFailure {
        // Stops the controller after a failed start, so no partly started scan is left behind,
        // then rejects.
        nfcController.stopScan()
        promise.rejectWithException(tag, it)
      }
  }
  
  @ReactMethod
  fun stopScan(promise: Promise) {
    nfcController.stopScan()
      .onSuccess {
        promise.resolve(null)
      }
      .onFailure {
        InstrumentInjector.log_e(tag, it.message, it)
        promise.rejectWithException(tag, it)
      }
  }
}
