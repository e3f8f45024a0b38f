/*
 * Inactivity timer on the main looper: each touch cancels the pending callback and schedules a new
 * one timeoutInterval milliseconds later. When it fires, the timeout handler receives restartTimer
 * as a callback, so the handler decides whether to rearm. obliterate disables rearming for good.
 */
package com.renratro.diag.diagnostics.screen;

import android.os.Handler;
import android.os.Looper;

import com.renratro.diag.engine.util.Action1;

import java.util.concurrent.atomic.AtomicBoolean;

class RollingTimer {

  private final Action1<Runnable> timeoutHandler;
  private final Handler handler;
  private final long timeoutInterval;
  private final AtomicBoolean shouldRestartTimer;

  private RollingTimer(Action1<Runnable> timeoutHandler, long timeoutInterval) {
    this.handler = new Handler(Looper.getMainLooper());
    this.shouldRestartTimer = new AtomicBoolean(true);
    this.timeoutHandler = timeoutHandler;
    this.timeoutInterval = timeoutInterval;
  }

  static RollingTimer create(Action1<Runnable> timeoutHandler, long timeoutInterval) {
    if (timeoutInterval <= 0) {
      throw new IllegalArgumentException("Timeout interval must be positive");
    }
    return new RollingTimer(timeoutHandler, timeoutInterval);
  }

  void obliterate() {
    shouldRestartTimer.set(false);
    resetTimer();
  }

  private void resetTimer() {
    // Removes every callback on this private Handler, which only this timer posts to.
    handler.removeCallbacksAndMessages(null);
  }

  void restartTimer() {
    if (shouldRestartTimer.get()) {
      handler.postDelayed(
          () -> {
            resetTimer();
            timeout();
          },
          timeoutInterval);
    }
  }

  private void timeout() {
    timeoutHandler.execute(this::restartTimer);
  }

  void touch() {
    // With a 30000 ms interval, a touch at 10 s moves the timeout to 40 s.
    resetTimer();
    restartTimer();
  }
}
