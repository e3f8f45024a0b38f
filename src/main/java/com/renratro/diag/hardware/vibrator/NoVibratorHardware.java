/*
 * Used when there is no vibrator: starting and stopping do nothing, onFinish is never called and
 * exists reports false.
 */
package com.renratro.diag.hardware.vibrator;

public class NoVibratorHardware implements VibratorHardware {
  @Override
  public void startVibration(final long[] vibrationPattern, final Runnable onFinish) {}

  @Override
  public void stopVibration() {}

  @Override
  public boolean exists() {
    return false;
  }
}
