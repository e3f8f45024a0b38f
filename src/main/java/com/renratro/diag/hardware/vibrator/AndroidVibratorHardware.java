/*
 * Plays a vibration pattern once and, after the pattern's total duration, cancels the vibrator and
 * runs the finish callback on the main thread; stopVibration cancels both the vibration and that
 * pending callback.
 */
package com.renratro.diag.hardware.vibrator;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class AndroidVibratorHardware implements VibratorHardware {
  private final Vibrator mVibrator;
  private final Handler  mHandler = new Handler(Looper.getMainLooper());

  public AndroidVibratorHardware(final Vibrator vibrator) {
    this.mVibrator = vibrator;
  }

  @Override
  public void startVibration(final long[] vibrationPattern, final Runnable onFinish) {
    // From API level O the waveform effect is used; in both branches a repeat index of -1 plays
    // the pattern once.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
      mVibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, -1));
    }else{
      mVibrator.vibrate(vibrationPattern, -1);
    }
    // The pattern entries are durations in milliseconds, so their sum is the full run time: {0,
    // 200, 100, 300} schedules onFinish after 600 ms.
    long mSum = 0;
    for (final long n : vibrationPattern)
      mSum += n;

    mHandler.postDelayed(() -> {
      mVibrator.cancel();
      onFinish.run();
    }, mSum);
  }

  @Override
  public void stopVibration() {
    mVibrator.cancel();
    // Passing null removes every pending callback, so onFinish does not run after an explicit
    // stop.
    mHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public boolean exists() {
    return true;
  }
}
