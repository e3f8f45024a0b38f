/*
 * Opens the system regulatory information screen from the current activity. It resolves once the
 * launch is requested and rejects with any thrown exception.
 */
package com.renratro.hekarn.modules

import android.content.Intent
import android.provider.Settings
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod

class RegulatoryInfoModule(reactContext: ReactApplicationContext) :
    HekaNativeModule(reactContext, "RegulatoryInfoModule") {

  private var requestCode = 0

  private val tag = RegulatoryInfoModule::class.simpleName

  @ReactMethod
  fun show(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_SHOW_REGULATORY_INFO)
      // With no current activity the !! throws, and the catch turns that into a rejection.
      currentActivity!!.startActivityForResult(intent, requestCode)
      // Each launch gets the next code: 0, then 1, and so on.
      requestCode++

      promise.resolve(null)
    } catch (e: Exception) {
      promise.rejectWithException(tag, e)
    }
  }
}
