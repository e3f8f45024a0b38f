/*
 * Exposes a React Native method that resolves a promise with the device's make, model and OS
 * version. getInfo hands getDeviceInfo two callbacks. getDeviceInfo launches a coroutine in
 * moduleScope that awaits two DeviceInfoUtil transactions one after the other, fills one map and
 * passes it to onSuccess. An uncaught throwable in that coroutine goes to onError instead, which
 * rejects the promise.
 */
package com.renratro.hekarn.modules

import com.renratro.diag.deviceinfo.DeviceInfo
import com.renratro.hekarn.core.util.DeviceInfoUtil
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * Android Device Metadata module that exposes several device info fetchers.
 */
class DeviceInfoModule internal constructor(private val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "DeviceInfoModule") {

  private val tag = DeviceInfoModule::class.simpleName

  @Suppress("unused")
  @ReactMethod
  fun getInfo(promise: Promise) {
    getDeviceInfo(
      onError = {
        promise.rejectWithException(tag = tag, it)
      },
      onSuccess = { map ->
        promise.resolve(map)
      }
    )
  }

  /**
   * Invokes DeviceInfo util and passes a map with the requested info to onSuccess
   */
  private fun getDeviceInfo(
    onError: ((Exception) -> Unit)? = null,
    onSuccess: (WritableMap) -> Unit = {}
  ) {

    // Wraps the throwable in an Exception to match onError's type; with the default null onError,
    // failures are dropped silently.
    val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
      onError?.invoke(Exception(throwable))
    }

    moduleScope.launch(coroutineExceptionHandler) {
      // Make and model
      val deviceInfoMap = Arguments.createMap()
      // The await suspends until this transaction finishes, so the OS version query starts only
      // after it returns.
      val makeModelResponse = DeviceInfoUtil.awaitInfoGetterTransaction(
        context = reactContext,
        infoGetter = DeviceInfo.getDeviceMakeModelInfo()
      ) as Map<String, String>
      // An absent key makes the lookup null, and putString then stores null for that field.
      deviceInfoMap.putString("make", makeModelResponse["make"])
      deviceInfoMap.putString("model", makeModelResponse["model"])

      // OS version
      val versionResponse = DeviceInfoUtil.awaitInfoGetterTransaction(
        context = reactContext,
        infoGetter = DeviceInfo.getDeviceOSVersionInfo()
      ) as Map<String, String>
      deviceInfoMap.putString("osVersion", versionResponse["versionRelease"])

      onSuccess(deviceInfoMap)
    }

  }
}
