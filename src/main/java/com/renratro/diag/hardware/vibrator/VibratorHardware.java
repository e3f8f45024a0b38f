/*
 * Picks the vibrator implementation for a context and defines the start, stop and presence calls
 * that callers use.
 */
package com.renratro.diag.hardware.vibrator;

import android.content.Context;
import android.os.Vibrator;

public interface VibratorHardware {
  static VibratorHardware with(final Context context) {
    final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    // A missing service or a device without a vibrator gets the do-nothing implementation, so
    // callers never receive null.
    if (vibrator == null || !vibrator.hasVibrator())
      return new NoVibratorHardware();

    return new AndroidVibratorHardware(vibrator);
  }

  void startVibration(final long[] vibrationPattern, final Runnable onFinish);

  void stopVibration();

  boolean exists();
}
