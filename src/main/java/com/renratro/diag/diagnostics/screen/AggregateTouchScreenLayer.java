/*
 * Fans each touch and resize event out to an ordered list of layers, and restarts a rolling
 * inactivity timer on every such event. start arms the timer for the first time. stop cancels it
 * and turns every later callback, drawing included, into a no-op.
 */
package com.renratro.diag.diagnostics.screen;

import android.graphics.Canvas;

import com.renratro.diag.diagnostics.screen.layers.TouchScreenLayer;
import com.renratro.diag.engine.util.ListUtil;

import java.util.List;

class AggregateTouchScreenLayer implements TouchScreenLayer {

  private final List<TouchScreenLayer> layers;
  private final RollingTimer rollingTimer;
  /**
   * Set once by stop and never cleared; start after stop also does nothing, because the
   * obliterated timer refuses to rearm.
   */
  private boolean stopped;

  AggregateTouchScreenLayer(List<TouchScreenLayer> layers, RollingTimer rollingTimer) {
    this.layers = layers;
    this.rollingTimer = rollingTimer;
  }

  void start() {
    rollingTimer.restartTimer();
  }

  void stop() {
    stopped = true;
    rollingTimer.obliterate();
  }

  @Override
  public void onTouchDown(int fingerId, int x, int y) {
    if (stopped) {
      return;
    }
    rollingTimer.touch();
    ListUtil.forEach(layers, layer -> layer.onTouchDown(fingerId, x, y));
  }

  @Override
  public void onTouchMove(int fingerId, int x, int y) {
    if (stopped) {
      return;
    }
    rollingTimer.touch();
    ListUtil.forEach(layers, layer -> layer.onTouchMove(fingerId, x, y));
  }

  @Override
  public void onTouchUp(int fingerId, int x, int y) {
    if (stopped) {
      return;
    }
    rollingTimer.touch();
    ListUtil.forEach(layers, layer -> layer.onTouchUp(fingerId, x, y));
  }

  @Override
  public void onSizeChanged(int width, int height) {
    if (stopped) {
      return;
    }
    rollingTimer.touch();
    ListUtil.forEach(layers, layer -> layer.onSizeChanged(width, height));
  }

  /**
   * Drawing does not count as activity, so repaints alone never postpone the timeout.
   */
  @Override
  public void onDraw(Canvas canvas) {
    if (stopped) {
      return;
    }
    ListUtil.forEach(layers, layer -> layer.onDraw(canvas));
  }
}
