/*
 * Bridges recording requests from React Native to MicrophoneController. startRecording validates
 * the position, picks a fresh cache file and starts the controller. Its promise stays pending
 * until the recorder reports a state other than recording, while stopRecording settles its own
 * promise separately. The isRecording flag is shared by both calls and by the controller
 * callbacks.
 */
package com.renratro.hekarn.modules

import android.net.Uri
import com.renratro.diag.engine.audio.RecorderState
import com.renratro.hekarn.constants.MicrophonePosition
import com.renratro.hekarn.controller.MicrophoneController
import com.renratro.hekarn.util.ext.rejectWithException
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector
import java.io.File
import java.util.UUID

class MicrophoneModule(private val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "MicrophoneModule") {
  
  private val tag = MicrophoneModule::class.simpleName
  
  private val microphoneController = MicrophoneController(reactContext)
  
  @ReactMethod
  fun startRecording(options: ReadableMap?, promise: Promise) {
    // A missing option falls back to an empty string, and the call rejects whenever
    // valueOfIgnoreCase yields null for the given text.
    val microphonePosition = options.getStringOrDefault("microphonePosition", "")
      .let { MicrophonePosition.valueOfIgnoreCase(it) }
    
    if (microphonePosition === null) {
      promise.rejectWithException(tag, IllegalArgumentException("Invalid Microphone Position"))
      return
    }
    
    // The random UUID in the name gives each recording its own .m4a file in the app cache
    // directory, so repeated calls do not reuse a file name.
    val file = File(reactContext.cacheDir.absolutePath + File.separator + "heka-microphone-${UUID.randomUUID()}.m4a")
    
    try {
      // A new recording replaces one that is still running
      if (isRecording) {
        microphoneController.stop()
      }
      
      // The first callback handles controller errors and the second receives state changes; every
      // state except recording settles the promise and clears isRecording.
      microphoneController.record(Uri.fromFile(file), { e ->
        isRecording = false
        promise.rejectWithException(tag, e)
      }, { state ->
        when (state) {
          RecorderState.recording -> {
            isRecording = true
            InstrumentInjector.log_d(tag, "Recording file: ${file.name}")
          }
          RecorderState.stopped -> {
            isRecording = false
            val result = Arguments.createMap().apply {
              putString("filePath", Uri.fromFile(file).toString())
            }
            promise.resolve(result)
          }
          RecorderState.unspecified -> {
            isRecording = false
            promise.rejectWithException(tag, RuntimeException("Unspecified Error"))
          }
          RecorderState.encodingError -> {
            isRecording = false
            promise.rejectWithException(tag, RuntimeException("Encoding Error"))
          }
          else -> {
            isRecording = false
            promise.rejectWithException(tag, RuntimeException("Unknown Recorder State"))
          }
        }
      })
    } catch (e: Exception) {
      promise.rejectWithException(tag, e)
    }
  }
  
  @ReactMethod
  fun stopRecording(promise: Promise) {
    // Resolves only this call's promise with null; the file path reaches JavaScript through the
    // pending startRecording promise once the controller reports stopped.
    microphoneController.stop({
      promise.rejectWithException(tag, it)
    }, {
      promise.resolve(null)
    })
  }
  
  /**
   * Set from the recorder callbacks, so a later startRecording can stop a capture that is still
   * running.
   */
  private var isRecording = false
  
  override fun getConstants(): Map<String, Any> {
    return mapOf(
      "MicrophonePosition" to MicrophonePosition.values().map { it.name to it.name }.toMap()
    )
  }
}
