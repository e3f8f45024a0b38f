/*
 * Layer form of the same inactivity timer, marked deprecated. Each touch or resize event clears
 * the pending callback and schedules a new one on the main looper. When it fires, the handler
 * receives a rearm callback, and obliterate stops all rearming. Nothing is scheduled on creation,
 * so the first countdown starts with the first event.
 */
package com.renratro.diag.diagnostics.screen;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.renratro.diag.diagnostics.screen.layers.TouchScreenLayer;
import com.renratro.diag.engine.util.Action1;

import java.util.concurrent.atomic.AtomicBoolean;

@Deprecated
class RollingTimerTouchScreenLayer implements TouchScreenLayer {

  private final Action1<Runnable> timeoutHandler;
  private final Handler handler;
  private final long timeoutInterval;
  private final AtomicBoolean shouldRestartTimer;

  private RollingTimerTouchScreenLayer(Action1<Runnable> timeoutHandler, long timeoutInterval) {
    this.handler = new Handler(Looper.getMainLooper());
    this.shouldRestartTimer = new AtomicBoolean(true);
    this.timeoutHandler = timeoutHandler;
    this.timeoutInterval = timeoutInterval;
  }

  static RollingTimerTouchScreenLayer create(Action1<Runnable> timeoutHandler, long timeoutInterval) {
    if (timeoutInterval <= 0) {
      throw new IllegalArgumentException("Timeout interval must be positive");
    }
    return new RollingTimerTouchScreenLayer(timeoutHandler, timeoutInterval);
  }

  void obliterate() {
    shouldRestartTimer.set(false);
    resetTimer();
  }

  private void resetTimer() {
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * This is private here, so the timer can only be armed by an event or by the callback handed to
   * the timeout handler.
   */
  private void restartTimer() {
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
    // The handler decides whether the timer rearms by calling, or not calling, the runnable it
    // receives.
    timeoutHandler.execute(this::restartTimer);
  }

  private void touch() {
    resetTimer();
    restartTimer();
  }

  @Override
  public void onTouchDown(int fingerId, int x, int y) {
    touch();
  }

  @Override
  public void onTouchMove(int fingerId, int x, int y) {
    touch();
  }

  @Override
  public void onTouchUp(int fingerId, int x, int y) {
    touch();
  }

  @Override
  public void onSizeChanged(int w, int h) {
    touch();
  }

  /**
   * The layer draws nothing; only input resets the timer.
   */
  @Override
  public void onDraw(Canvas canvas) {
    // no drawing
  }
}
