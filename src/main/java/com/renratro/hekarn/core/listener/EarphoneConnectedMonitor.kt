/*
 * Turns headset plug broadcasts into an EarphoneState plus microphone availability passed to
 * onEvent. register subscribes to ACTION_HEADSET_PLUG and at once posts the sticky intent returned
 * by registerReceiver, which may be null, so the current state is reported immediately. Later
 * broadcasts flow through onReceive to the same post routine. A USB headset among the audio
 * outputs overrides the broadcast's state. With emitOnce, only the first post reaches the
 * callback. unregister tolerates a receiver that isn't registered.
 */
package com.renratro.hekarn.core.listener

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import com.renratro.diag.engine.audio.EarphoneConnection
import com.renratro.diag.engine.audio.EarphoneState
import com.fullstory.instrumentation.InstrumentInjector

class EarphoneConnectedMonitor(
  val context: Context,
  val emitOnce: Boolean = false,
  private val onEvent: (state: EarphoneState, headsetMicrophone: HeadsetMicrophone) -> Unit): BroadcastReceiver(),
    EarphoneConnection {

  private val tag = EarphoneConnectedMonitor::class.simpleName
  private var emitCount = 0

  override fun onReceive(context: Context, intent: Intent) = post(context, intent)

  private fun post(context: Context, intent: Intent?) {
    if (emitOnce && emitCount > 0) {
      return
    }
    emitCount++
    val usbHeadsetDetected = isUsbHeadsetDetected(context)
    val earphoneState = when {
      usbHeadsetDetected -> EarphoneState.plugged
      else -> {
        // A null intent makes both when subjects null, so the state is unspecified and the
        // microphone is UNAVAILABLE. A missing "state" extra reads as 0, which means unplugged.
        when (intent?.getIntExtra("state", 0)) {
          0 -> EarphoneState.unplugged
          1 -> EarphoneState.plugged
          else -> EarphoneState.unspecified
        }
      }
    }
    val headsetMicrophone = when (intent?.getIntExtra("microphone", 0)) {
      1 -> HeadsetMicrophone.AVAILABLE
      else -> HeadsetMicrophone.UNAVAILABLE
    }
    onEvent(earphoneState, headsetMicrophone)
  }

  private fun isUsbHeadsetDetected(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
      return audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { audioDeviceInfo ->
        audioDeviceInfo.type == AudioDeviceInfo.TYPE_USB_HEADSET
      } ?: false
    } else {
      return false
    }
  }

  override fun unregister() { try {
    context.unregisterReceiver(this)
  } catch (e: IllegalArgumentException) {
    InstrumentInjector.log_e(tag, "Cannot unregister unknown receiver")
  } }

  fun register() {
    post(context, context.registerReceiver(this, IntentFilter(Intent.ACTION_HEADSET_PLUG)))
  }

  enum class HeadsetMicrophone {
    AVAILABLE,
    UNAVAILABLE
  }
}
