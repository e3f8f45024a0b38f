/*
 * Runs a biometric authentication prompt for React Native and reports the outcome as a
 * BiometricsStatus name. start reads the requested type from the testName option and checks for
 * fingerprint hardware and enrolment. Only after those checks does it launch the controller's
 * prompt in moduleScope, with a callback bound to the caller's promise. Callback events either
 * resolve with a status map or reject, and both a failed attempt and a failed start stop the
 * controller. Expected outcomes such as cancellation or missing enrolment resolve rather than
 * reject, so JavaScript tells them apart by the biometricsStatus field.
 */
package com.renratro.hekarn.modules

import android.content.pm.PackageManager

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

import com.renratro.hekarn.constants.BiometricsStatus
import com.renratro.hekarn.constants.BiometricsType
import com.renratro.hekarn.controller.BiometricsController
import com.renratro.hekarn.util.BiometricManagerUtil
import com.renratro.hekarn.util.ext.hasSystemFeature
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector

import kotlinx.coroutines.launch

class BiometricsModule(private val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "BiometricsModule") {

  internal val tag = BiometricsModule::class.simpleName

  private val biometricsController: BiometricsController = BiometricsController(reactContext)

  override fun getConstants(): MutableMap<String, Any> {
    return hashMapOf("BiometricsStatus" to BiometricsStatus.values().associate { it.name to it.name })
  }

  @ReactMethod
  fun start(options: ReadableMap, promise: Promise) {

    val biometricsTypeStr = options.getString("testName")
    // An unrecognised or missing testName leaves biometricsType null, and that case is rejected at
    // the end with the raw string in the message.
    val biometricsType = BiometricsType.valueOfIgnoreCase(options.getString("testName"))

    if (biometricsType != null) {

      // The hardware check uses the fingerprint feature for every biometrics type.
      if (!reactContext.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
        promise.rejectWithException(tag, UnsupportedOperationException("${biometricsType.name} hardware does not exist"))
      } else {

        // Weak biometrics are enough here. Only a success result shows the prompt, and no
        // enrolment resolves BIOMETRY_NOT_ENROLLED. Any other result, such as missing hardware or
        // a hardware error, rejects.
        when (BiometricManagerUtil.canAuthenticate(reactContext, BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
          BiometricManager.BIOMETRIC_SUCCESS -> {
            startBiometric(biometricsType, promise)
          }
          BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
            resolveBiometricsStatus(promise, BiometricsStatus.BIOMETRY_NOT_ENROLLED)
          }
          else -> {
            promise.rejectWithException(tag, UnsupportedOperationException("${biometricsType.name} Unknown Error"))
          }
        }

      }

    } else {
      promise.rejectWithException(tag, UnsupportedOperationException("Invalid Biometrics Type $biometricsTypeStr"))
    }
  }

  private fun startBiometric(biometricsType: BiometricsType, promise: Promise) {
    moduleScope.launch {
      // If starting the prompt fails, the controller is stopped with no promise, so the stop
      // result goes unreported, and then the start promise is rejected.
      biometricsController.startAndShowPrompt(biometricsType, startListener(promise)).onFailure {
        stopBiometric()
        promise.rejectWithException(tag, it!!)
      }
    }
  }

  /**
   * A null promise makes this fire-and-forget; with a promise, it resolves null on success or
   * rejects with the stop error.
   */
  private fun stopBiometric(promise: Promise? = null) {
    moduleScope.launch {
      biometricsController.stop()
        .onSuccess {
          promise?.resolve(null)
        }
        .onFailure {
          promise?.rejectWithException(tag, it!!)
        }
    }
  }

  internal fun resolveBiometricsStatus(promise: Promise?, biometricsStatus: BiometricsStatus) {
    val map = Arguments.createMap().apply {
      putString("biometricsStatus", biometricsStatus.name)
    }
    promise?.resolve(map)
  }

  /**
   * Builds a new callback on each call, so each prompt settles the promise it was started with.
   */
  private val startListener: (Promise) -> BiometricPrompt.AuthenticationCallback = { promise ->
    object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        InstrumentInjector.log_d(tag, "onAuthenticationError errorCode: $errorCode")
        when (errorCode) {
          // System cancellation, user cancellation and the negative button all resolve USER_CANCEL
          // instead of rejecting.
          BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
            resolveBiometricsStatus(promise, BiometricsStatus.USER_CANCEL)
          }
          BiometricPrompt.ERROR_NO_BIOMETRICS -> {
            resolveBiometricsStatus(promise, BiometricsStatus.BIOMETRY_NOT_ENROLLED)
          }
          else -> {
            promise.rejectWithException(tag, RuntimeException("Unhandled Error Code: $errorCode"))
          }
        }

        super.onAuthenticationError(errorCode, errString)
      }

      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        resolveBiometricsStatus(promise, BiometricsStatus.AUTHENTICATION_PASSED)
        super.onAuthenticationSucceeded(result)
      }

      override fun onAuthenticationFailed() {
        InstrumentInjector.log_d(tag, "onAuthenticationFailed")
        resolveBiometricsStatus(promise, BiometricsStatus.AUTHENTICATION_FAILED)
        // A single non-matching attempt both resolves AUTHENTICATION_FAILED and stops the
        // controller.
        stopBiometric()
        super.onAuthenticationFailed()
      }
    }
  }
}
