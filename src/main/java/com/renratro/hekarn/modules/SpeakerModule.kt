/*
 * Exposes speaker playback to React Native. play turns a port name and a sound source into a Uri
 * and hands them to a new SpeakerController on the module's coroutine scope. stop pauses whichever
 * controller was stored last. isPortAvailable uses a one-shot EarphoneConnectedMonitor that
 * settles the promise from its callback and then unregisters itself. The monitor and controller
 * fields are the only shared state, and playback events go to one shared listener that only logs
 * them.
 */
package com.renratro.hekarn.modules

import android.content.ContentResolver
import android.net.Uri
import com.renratro.diag.engine.audio.AudioPort
import com.renratro.diag.engine.audio.EarphoneState
import com.renratro.diag.engine.audio.SimpleAudioPlayer
import com.renratro.hekarn.controller.SpeakerController
import com.renratro.hekarn.core.listener.EarphoneConnectedMonitor
import com.renratro.hekarn.core.util.AudioPortUtil
import com.renratro.hekarn.util.ext.getDoubleOrDefault
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector
import java.io.File
import kotlinx.coroutines.launch

class SpeakerModule(val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "SpeakerModule") {
  internal val tag = SpeakerModule::class.simpleName
  private var speakerController: SpeakerController? = null
  private var earphoneConnectedMonitor: EarphoneConnectedMonitor? = null
  /**
   * Every play call shares this listener, and it only logs, so promises are settled from the
   * controller's Result, not from these events.
   */
  private val audioStateListener = object : SimpleAudioPlayer.Listener {
    override fun playing() {
    }

    override fun notPlaying(reason: SimpleAudioPlayer.NotPlayingReason) {
      // Reasons other than the four listed are ignored silently.
      when (reason) {
        SimpleAudioPlayer.NotPlayingReason.stopped,
        SimpleAudioPlayer.NotPlayingReason.unspecified,
        SimpleAudioPlayer.NotPlayingReason.sessionJustResumed,
        SimpleAudioPlayer.NotPlayingReason.portJustBecameAvailable -> {
          InstrumentInjector.log_i(tag, "notPlaying: ${reason.name}")
        }
        else -> {}
      }
    }

    override fun cannotPlay(reason: SimpleAudioPlayer.CannotPlayReason) {
      when (reason) {
        SimpleAudioPlayer.CannotPlayReason.portUnavailable -> {
          InstrumentInjector.log_w(tag, "Audio Port is unavailable")
        }
        SimpleAudioPlayer.CannotPlayReason.sessionInterrupted -> {
          InstrumentInjector.log_w(tag, "Session interrupted")
        }
        SimpleAudioPlayer.CannotPlayReason.decodingError -> {
          InstrumentInjector.log_e(tag, "Decoding error")
        }
        else -> {}
      }
    }
  }

  /**
   * Each key equals its value, so JavaScript can pass these strings straight back as the "port"
   * option.
   */
  override fun getConstants(): Map<String, Any> {
    return mapOf(
      "AudioPort" to mapOf(
        "SPEAKER" to "SPEAKER",
        "RECEIVER" to "RECEIVER",
        "HEADPHONES" to "HEADPHONES"
      )
    )
  }

  @ReactMethod
  fun isPortAvailable(options: ReadableMap, promise: Promise) {
    // A missing "port" becomes an empty string. Any name that fromString maps to null is rejected
    // before a monitor is created.
    val port = AudioPortUtil.fromString(options.getStringOrDefault("port", ""))
    if (port == null) {
      promise.rejectWithException(tag, IllegalArgumentException("Invalid Audio Port"))
      return
    }
    // lateinit lets the callback refer to its own monitor so it can unregister it.
    lateinit var to: EarphoneConnectedMonitor
    to = EarphoneConnectedMonitor(reactContext, true) { state, _ ->
      try {
        // Only the earphone port depends on the reported plug state. Other ports resolve whatever
        // state arrives.
        if (port == AudioPort.earphone && state != EarphoneState.plugged) {
          promise.reject(tag, UnsupportedOperationException("Headphone is not connected"))
        } else {
          promise.resolve(null)
        }
      } finally {
        to.unregister()
        // The identity check keeps an older callback from clearing a newer monitor stored by a
        // later call.
        if (earphoneConnectedMonitor === to) earphoneConnectedMonitor = null
      }
    }
    to.register()
    // A second check before the first callback overwrites this field, but each callback still
    // unregisters its own monitor.
    earphoneConnectedMonitor = to
  }

  @ReactMethod
  fun play(options: ReadableMap, promise: Promise) {
    val port = AudioPortUtil.fromString(options.getStringOrDefault("port", ""))
    if (port == null) {
      promise.rejectWithException(tag, IllegalArgumentException("Invalid Audio Port"))
      return
    }
    val assetFileName = options.getStringOrDefault("assetFileName", "").lowercase()
    val recordedFilePath = options.getStringOrDefault("recordedFilePath", "")

    // If both sources are empty, resId stays null and is still passed to playSound.
    var resId: Uri? = null
    try {
      if (assetFileName.isNotEmpty()) {
        // Asset names point to raw resources, looked up without their extension
        val name = assetFileName.split(".")[0]
        resId = Uri.Builder()
          .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
          .authority(reactContext.packageName)
          .path(File.separator + "raw" + File.separator + name)
          .build()
        InstrumentInjector.log_d(tag, resId.toString())
      } else if (recordedFilePath.isNotEmpty()) {
        resId = Uri.parse(recordedFilePath)
      }
    } catch (e: Exception) {
      promise.rejectWithException(tag, e)
      return
    }

    // When "volume" is absent, -1.0 is forwarded unchanged.
    playSound(
      port,
      resId,
      audioStateListener,
      options.getDoubleOrDefault("volume", -1.0).toFloat(),
      promise,
    )
  }

  @ReactMethod
  fun stop(promise: Promise) {
    pauseSound(promise)
  }

  /**
   * Drops a check that is still waiting for its callback, so that the callback can no longer run
   * against this module.
   */
  internal fun cleanupEarphoneConnection() {
    earphoneConnectedMonitor?.unregister()
    earphoneConnectedMonitor = null
  }

  private fun playSound(port: AudioPort, uri: Uri? = null, listener: SimpleAudioPlayer.Listener, volume: Float?, promise: Promise) {
    moduleScope.launch {
      // The previous controller is stopped before the new one starts. The new one is stored only
      // after its playSound returns, so a stop during that wait acts on the old controller or on
      // null.
      speakerController?.stop()
      val controller = SpeakerController(reactContext)
      val result = controller.playSound(port, uri, listener, volume)
      result
        .onSuccess { promise.resolve(null) }
        .onFailure { promise.rejectWithException(tag, it) }
      speakerController = controller
    }
  }

  private fun pauseSound(promise: Promise) {
    moduleScope.launch {
      // With no controller stored yet, the elvis branch resolves the promise at once.
      speakerController?.pauseSound()
        ?.onSuccess { promise.resolve(null) }
        ?.onFailure { promise.rejectWithException(tag, it) }
        ?: promise.resolve(null)
    }
  }
}
