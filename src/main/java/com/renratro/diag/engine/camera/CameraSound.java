/*
 * Plays shutter and recording sounds through a single MediaActionSound created on first use, while
 * subclasses decide whether each sound plays. release frees that player and clears the reference,
 * so a later play builds a new one. No player is created while a sound is suppressed.
 */
package com.renratro.diag.engine.camera;

import android.media.MediaActionSound;

public abstract class CameraSound {
  private MediaActionSound mediaActionSound;

  public final boolean enableShutterSound;

  public CameraSound(boolean enableShutterSound) {
    this.enableShutterSound = enableShutterSound;
  }

  public void release() {
    if (mediaActionSound != null) {
      mediaActionSound.release();
      mediaActionSound = null;
    }
  }

  private MediaActionSound player() {
    if (mediaActionSound == null)
      mediaActionSound = new MediaActionSound();
    return mediaActionSound;
  }

  public void playShutterSound() {
    if (shouldPlayShutterSound())
      player().play(MediaActionSound.SHUTTER_CLICK);
  }

  public void playStartRecordingSound() {
    if (shouldPlayRecordingSound())
      player().play(MediaActionSound.START_VIDEO_RECORDING);
  }

  public void playEndRecordingSound() {
    playStartRecordingSound();
  }

  public abstract boolean shouldPlayShutterSound();
  public abstract boolean shouldPlayRecordingSound();
}
