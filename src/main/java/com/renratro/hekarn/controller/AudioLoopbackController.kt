/*
 * Runs a microphone-to-speaker loopback test. start() saves the audio manager's mode, speakerphone
 * flag and stream volume, switches to communication mode at 75% volume, then launches a background
 * thread that copies recorded buffers to an output track. stop() restores the saved settings and
 * signals the thread to finish. Pausing or destroying the host triggers stop() on the main-thread
 * scope, and destroy also cancels that scope.
 */
package com.renratro.hekarn.controller

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Process.THREAD_PRIORITY_URGENT_AUDIO
import android.os.Process.setThreadPriority
import com.renratro.diag.engine.util.Result
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioLoopbackController(
  val reactContext: ReactContext,
  private val streamType: Int,
  private val audioSource: Int,
) : LifecycleEventListener {
  private val tag = AudioLoopbackController::class.simpleName
  /**
   * Lifecycle callbacks are not suspend functions, so they launch stop() in this scope.
   */
  private val moduleScope = CoroutineScope(Job() + Dispatchers.Main)
  private val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
  private var recordingThread: AudioIn? = null
  /**
   * Zero and false until start() saves the real values; stop() writes them back only once they
   * have been saved.
   */
  private var origSaved = false
  private var origAudioManagerState = 0
  private var origSpeakerPhoneOn = false
  private var origStreamVolume = 0

  init {
    reactContext.addLifecycleEventListener(this)
  }

  override fun onHostResume() = Unit

  override fun onHostPause() {
    moduleScope.launch { stop() }
  }

  override fun onHostDestroy() {
    moduleScope.launch {
      stop()
      // The scope is cancelled only after stop() has run, so the restore is not cut short.
      moduleScope.cancel()
    }
  }

  suspend fun start(): Result<Unit> = withContext(Dispatchers.Main) {
    try {
      audioManager?.apply {
        // The flag makes repeated start() calls keep the settings saved first, not the already
        // modified ones.
        if (!origSaved) {
          origAudioManagerState = mode
          origStreamVolume = getStreamVolume(streamType)
          origSpeakerPhoneOn = isSpeakerphoneOn
          origSaved = true
        }
        // Configure device to do a loopback test
        mode = AudioManager.MODE_IN_COMMUNICATION

        // set stream volume to 75% of its maximum
        val max = getStreamMaxVolume(streamType)
        // For example, a maximum of 15 gives 11.25, which rounds to 11.
        val volume = (max * 0.75).roundToInt()
        setStreamVolume(streamType, volume, 0)

        isSpeakerphoneOn = false
      }

      val sampleRate = bestSamplingRateForRecordingVoice(AudioFormat.ENCODING_PCM_16BIT)
      if (sampleRate < 0) throw RuntimeException("Invalid Sample Rate")

      // close() only clears the loop flag, so an earlier thread finishes its current read and
      // write before releasing its recorder and track.
      recordingThread?.close()
      recordingThread = AudioIn(audioSource, sampleRate, streamType, AudioFormat.ENCODING_PCM_16BIT)
      recordingThread?.start()

      Result.success(Unit)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  suspend fun stop(): Result<Unit> = withContext(Dispatchers.Main) {
    try {
      // Restore configuration of audio manager
      if (origSaved) {
        audioManager?.mode = origAudioManagerState
        audioManager?.isSpeakerphoneOn = origSpeakerPhoneOn
        audioManager?.setStreamVolume(streamType, origStreamVolume, 0)
        // Cleared so that the next start() saves the device state afresh.
        origSaved = false
      }
      recordingThread?.close()
      recordingThread = null
      Result.success(Unit)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  private class AudioIn(
    val audioSource: Int,
    val sampleRate: Int,
    val streamType: Int,
    val encoding: Int
  ) : Thread() {
    private val channelIn = AudioFormat.CHANNEL_IN_DEFAULT
    private val channelOut = AudioFormat.CHANNEL_OUT_DEFAULT
    /**
     * Volatile because close() runs on the main thread while run() polls the flag on the audio
     * thread.
     */
    @Volatile
    private var isRecording = true

    override fun run() {
      // The same size is used for the recorder, the track and the copy buffer.
      val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelIn, encoding)

      setThreadPriority(THREAD_PRIORITY_URGENT_AUDIO)

      // Record from the given audio source and play it back on the given stream
      val recorder = AudioRecord(audioSource, sampleRate, channelIn, encoding, bufferSize)
      // If the recorder cannot initialise, it is released and the thread exits without creating a
      // track.
      if (recorder.state != AudioRecord.STATE_INITIALIZED) {
        recorder.release()
        return
      }
      val track = AudioTrack(streamType, sampleRate, channelOut, encoding, bufferSize, AudioTrack.MODE_STREAM)
      val buffer = ByteArray(bufferSize)

      recorder.startRecording()
      track.apply {
        setVolume(1F)
        play()
      }

      // Each pass copies one full buffer from the recorder to the track until close() clears the
      // flag.
      while (isRecording) {
        recorder.read(buffer, 0, buffer.size)
        track.write(buffer, 0, buffer.size)
      }

      recorder.stop()
      recorder.release()
      track.stop()
      track.release()
    }

    fun close() {
      isRecording = false
    }
  }
}
