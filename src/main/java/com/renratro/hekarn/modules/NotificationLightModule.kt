/*
 * Starts and stops a notification light test from React Native through
 * NotificationLightController. start builds a config from localized title and message strings plus
 * a fixed channel name and hands it to the controller together with a listener. Both promises
 * report only whether the controller call succeeded.
 */
package com.renratro.hekarn.modules

import com.renratro.diag.diagnostics.notificationled.NotificationLEDConfig
import com.renratro.diag.diagnostics.notificationled.NotificationLEDTesterListener
import com.renratro.diag.diagnostics.notificationled.NotificationSuppressedState
import com.renratro.hekarn.R
import com.renratro.hekarn.controller.NotificationLightController
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.fullstory.instrumentation.InstrumentInjector

class NotificationLightModule(val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "NotificationLightModule") {
  
  private val tag = NotificationLightModule::class.simpleName
  
  private val notificationLightController = NotificationLightController(reactContext)
  
  /**
   * Every callback only writes a debug log, so notification, suppression and screen power changes
   * never reach JavaScript.
   */
  private val startListener = object : NotificationLEDTesterListener {
    override fun onNotificationSent() {
      InstrumentInjector.log_d(tag, "onNotificationSent")
    }
    
    override fun onNotificationSuppressStateChange(suppressedState: NotificationSuppressedState) {
      InstrumentInjector.log_d(tag, "onNotificationSuppressStateChange: $suppressedState")
    }
    
    override fun onScreenPowerChange(isScreenOn: Boolean) {
      InstrumentInjector.log_d(tag, "onScreenPowerChange: $isScreenOn")
    }
  }
  
  @ReactMethod
  fun start(promise: Promise) {
    // The same NotificationPosterChannel string is passed for both of the last two config
    // parameters.
    val config = NotificationLEDConfig(
      l10n.getString(R.string.notification_light_title),
      l10n.getString(R.string.notification_light_message),
      "NotificationPosterChannel",
      "NotificationPosterChannel"
    )
    notificationLightController.start(config, startListener)
      .onSuccess {
        promise.resolve(null)
      }
      .onFailure {
        // Calls stop after a failed start so the controller is not left half started, then rejects
        // with the original error.
        notificationLightController.stop()
        promise.rejectWithException(tag, it)
      }
  }
  
  @ReactMethod
  fun stop(promise: Promise) {
    notificationLightController.stop()
      .onSuccess {
        promise.resolve(null)
      }
      .onFailure {
        promise.rejectWithException(tag, it)
      }
  }
}
