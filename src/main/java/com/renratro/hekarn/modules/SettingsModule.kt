/*
 * Opens a system settings screen chosen by the pageName option. The name is matched
 * case-insensitively to a SettingsPage, mapped to a Settings intent action and launched from the
 * current activity. An unknown name, a missing activity or any thrown exception rejects the
 * promise; otherwise it resolves after the launch is requested.
 */
package com.renratro.hekarn.modules

import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.renratro.hekarn.constants.SettingsPage
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class SettingsModule(reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "SettingsModule") {

  private var requestCode = 0

  private val tag = SettingsModule::class.simpleName

  @ReactMethod
  fun redirect(options: ReadableMap, promise: Promise) {
    try {

      val page = SettingsPage.valueOfIgnoreCase(options.getString("pageName"));

      // A name that matches no SettingsPage is rejected here, before any intent is built.
      if(page == null) {
        promise.rejectWithException(tag, IllegalArgumentException("Invalid Page Name"))
        return
       }

      val intent = Intent(getIntentFromSettingsPage(page))
      currentActivity!!.startActivityForResult(intent, requestCode)
      requestCode++

      promise.resolve(null)
    } catch (e: Exception) {
      promise.rejectWithException(tag, e)
    }
  }

  private fun getIntentFromSettingsPage(settingsPage: SettingsPage) : String {

    // The when has no else branch, so a new SettingsPage value needs a case here. Pages whose
    // action needs a newer OS go through getIntentActionSafe.
    return when (settingsPage) {
      SettingsPage.ROOT -> Settings.ACTION_SETTINGS
      SettingsPage.BATTERY -> getIntentActionSafe(Settings.ACTION_BATTERY_SAVER_SETTINGS, Build.VERSION_CODES.LOLLIPOP_MR1)
      SettingsPage.BIOMETRICS -> Settings.ACTION_SECURITY_SETTINGS
      SettingsPage.CELLULAR -> getIntentActionSafe(Settings.ACTION_DATA_USAGE_SETTINGS, Build.VERSION_CODES.P)
      SettingsPage.REGULATORY_INFO -> Settings.ACTION_SHOW_REGULATORY_INFO
      SettingsPage.DISPLAY -> Settings.ACTION_DISPLAY_SETTINGS
      SettingsPage.ABOUT -> Settings.ACTION_DEVICE_INFO_SETTINGS
      SettingsPage.WIFI -> Settings.ACTION_WIFI_SETTINGS
      SettingsPage.LOCATION -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
    }
  }

  /**
   * Returns the [fallbackIntentAction] when the current OS version is lower than
   * [minimumOsVersionCode], otherwise returns [intentAction].
   */
  private fun getIntentActionSafe(intentAction: String, minimumOsVersionCode: Int, fallbackIntentAction: String = Settings.ACTION_SETTINGS) : String {
    return when {
      // The comparison is strict: on API 21, BATTERY (minimum 22) falls back to the root settings
      // screen, while API 22 gets the battery saver screen.
      Build.VERSION.SDK_INT < minimumOsVersionCode -> fallbackIntentAction
      else -> intentAction
    }
  }
}
