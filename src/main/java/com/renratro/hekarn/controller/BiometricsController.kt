/*
 * Shows a localized fingerprint prompt over the current activity and lets the caller cancel it
 * later. startAndShowPrompt builds the prompt on the main thread, delivers the results to the
 * given callback through the main executor, and keeps the prompt for stop(). Both methods return
 * any Exception as a failed Result. The lifecycle callbacks are registered but do nothing, so a
 * prompt is not cancelled automatically when the host pauses.
 */
package com.renratro.hekarn.controller

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.renratro.diag.engine.util.Result
import com.renratro.hekarn.R
import com.renratro.hekarn.constants.BiometricsType
import com.renratro.hekarn.modules.LocalizationModule
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BiometricsController(val reactContext: ReactContext) : LifecycleEventListener {
  private val tag = BiometricsController::class.simpleName

  private var biometricPrompt: BiometricPrompt? = null
  private val l10n = LocalizationModule.of()

  init {
    reactContext.addLifecycleEventListener(this)
  }

  override fun onHostResume() = Unit

  override fun onHostPause() = Unit

  override fun onHostDestroy() = Unit

  suspend fun startAndShowPrompt(
    biometricsType: BiometricsType,
    listener: BiometricPrompt.AuthenticationCallback
  ): Result<Unit> = withContext(Dispatchers.Main) {
    try {
      // This throws if there is no current activity or it is not an AppCompatActivity; the catch
      // turns that into a failed Result.
      val activity = reactContext.currentActivity as AppCompatActivity
      val executor = ContextCompat.getMainExecutor(reactContext)
      val biometricPrompt = BiometricPrompt(activity, executor, listener)
      // This when is an expression over the enum, so adding a BiometricsType constant will not
      // compile until both title and description get a branch.
      val title = when (biometricsType) {
        BiometricsType.FINGERPRINT -> l10n.getString(R.string.fingerprint_prompt_title)
      }
      val subTitle = when (biometricsType) {
        BiometricsType.FINGERPRINT -> l10n.getString(R.string.fingerprint_prompt_description)
      }
      val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setDescription(subTitle)
        .setNegativeButtonText(l10n.getString(R.string.cancel))
        .build()
      biometricPrompt.authenticate(promptInfo)
      // The field is stored only after authenticate() returns without throwing, so stop() targets
      // the most recently shown prompt.
      this@BiometricsController.biometricPrompt = biometricPrompt
      Result.success(Unit)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  suspend fun stop(): Result<Unit> = withContext(Dispatchers.Main) {
    try {
      // Does nothing if no prompt has been shown yet. The field is not cleared, so a later stop()
      // cancels the same prompt again.
      biometricPrompt?.cancelAuthentication()
      Result.success(Unit)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }
}
