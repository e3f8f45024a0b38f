/*
 * Tries the rates in ascending order and returns the first with a positive minimum record buffer
 * size. If no rate qualifies, first throws NoSuchElementException.
 */
@file:JvmName("AudioLoopbackControllerKt")

package com.renratro.hekarn.controller

import android.media.AudioFormat
import android.media.AudioRecord

internal fun bestSamplingRateForRecordingVoice(audioFormat: Int): Int =
  intArrayOf(8000, 10000, 11025, 12000, 16000, 22050, 44100).first { rate ->
    AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_DEFAULT, audioFormat) > 0
  }
