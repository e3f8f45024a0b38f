/*
 * Exposes an audio loopback check to React Native. startRecording first checks the requested
 * output against the earphone state that a monitor reports once. Only when they agree does it
 * start an AudioLoopbackController on the module's coroutine scope, and stopRecording later stops
 * that controller. The monitor and the controller are kept in fields so that cleanup can
 * unregister the monitor and drop both references. Both start and stop settle their promise from
 * asynchronous callbacks, not before returning.
 */
package com.renratro.hekarn.modules

import android.media.AudioManager
import android.media.MediaRecorder
import com.renratro.diag.engine.audio.AudioPort
import com.renratro.diag.engine.audio.EarphoneState
import com.renratro.hekarn.controller.AudioLoopbackController
import com.renratro.hekarn.core.listener.EarphoneConnectedMonitor
import com.renratro.hekarn.core.util.AudioPortUtil
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.launch

class AudioLoopbackModule(private val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "AudioLoopbackModule") {

  /**
   * Holds the latest monitor registered by startRecording; it becomes null once that monitor's
   * callback has run or cleanup has cleared it.
   */
  private var earphoneConnectedMonitor: EarphoneConnectedMonitor? = null
  /**
   * Holds the controller of the running loopback; each start replaces it and stop reads it to end
   * the recording.
   */
  private var audioLoopbackController: AudioLoopbackController? = null
  /**
   * Used as the error code for every rejection sent from this module.
   */
  private val tag = AudioLoopbackModule::class.simpleName

  @ReactMethod
  fun startRecording(options: ReadableMap?, promise: Promise) {

    val audioOutput = options.getStringOrDefault("audioOutput", "")
    // A string that AudioPortUtil cannot map is rejected here, before any monitor is registered.
    val mappedAudioOutput = AudioPortUtil.fromString(audioOutput)
    if (mappedAudioOutput == null) {
      promise.rejectWithException(tag, IllegalArgumentException("Invalid Audio Output"))
      return
    }

    // The monitor is released after its first earphone state report.
    lateinit var earphoneConnectedMonitor: EarphoneConnectedMonitor
    earphoneConnectedMonitor =
      EarphoneConnectedMonitor(
        context = reactContext,
        emitOnce = true,
        onEvent = { state, headsetMicrophone ->
          try {
            when {
              // Earphone output needs a plugged headset whose microphone is not reported as
              // unavailable; failing either condition rejects.
              mappedAudioOutput == AudioPort.earphone &&
                (state != EarphoneState.plugged || headsetMicrophone == EarphoneConnectedMonitor.HeadsetMicrophone.UNAVAILABLE) -> {
                promise.reject(tag, UnsupportedOperationException("Headphone is not connected"))
              }
              // Speaker output is refused while an earphone is plugged in.
              mappedAudioOutput == AudioPort.speaker && state == EarphoneState.plugged -> {
                promise.reject(tag, UnsupportedOperationException("Microphone is not available"))
              }
              else -> {
                // Every other case, such as speaker output with nothing plugged, starts the
                // loopback on the voice-call stream with the default audio source, and that
                // coroutine settles the promise.
                startAudioLoopbackRecording(AudioManager.STREAM_VOICE_CALL, MediaRecorder.AudioSource.DEFAULT, promise)
              }
            }
          }
          finally {
            earphoneConnectedMonitor.unregister()
            // The identity check stops an older monitor's callback from clearing a newer monitor
            // that a later start call stored.
            if (this.earphoneConnectedMonitor === earphoneConnectedMonitor) this.earphoneConnectedMonitor = null
          }
        }
      )

    earphoneConnectedMonitor.register()
    // Stored after register so that cleanup can reach it; a second start call replaces the
    // reference, but each callback still unregisters its own monitor.
    this.earphoneConnectedMonitor = earphoneConnectedMonitor
  }

  @ReactMethod
  fun stopRecording(promise: Promise) {
    stopAudioLoopbackRecording(promise)
  }

  private fun startAudioLoopbackRecording(streamType: Int, audioSource: Int, promise: Promise) {
    moduleScope.launch {
      // A loopback that is still running is stopped first, so it restores the device settings
      // before the new one saves them.
      this@AudioLoopbackModule.audioLoopbackController?.stop()
      val audioLoopbackController =
        AudioLoopbackController(
          reactContext = reactContext,
          streamType = streamType,
          audioSource = audioSource
        )
      // On failure, cleanup unregisters any pending monitor before the rejection is sent.
      val result = audioLoopbackController.start()
      result
        .onSuccess { promise.resolve(null) }
        .onFailure { error ->
          cleanup()
          promise.rejectWithException(tag, error)
        }
      this@AudioLoopbackModule.audioLoopbackController = audioLoopbackController
    }

  }

  private fun stopAudioLoopbackRecording(promise: Promise) {
    moduleScope.launch {
      // Without an active recording the promise is resolved right away.
      audioLoopbackController
        ?.stop()
        ?.onSuccess {
          // Both the success and failure outcomes release the monitor and drop the controller, so
          // the next start begins with no leftover state.
          cleanup()
          promise.resolve(null)
        }
        ?.onFailure { error ->
          cleanup()
          promise.rejectWithException(tag, error)
        } ?: promise.resolve(null)
    }
  }

  private fun cleanup() {
    cleanupEarphoneConnection()
    audioLoopbackController = null
  }

  private fun cleanupEarphoneConnection() {
    earphoneConnectedMonitor?.unregister()
    earphoneConnectedMonitor = null
  }
}
