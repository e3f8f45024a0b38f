/*
 * Assembles an AggregateTouchScreenLayer from a control layer, an optional free-hand drawing layer
 * and a required rolling inactivity timer. After usingControlLayer the other calls may come in any
 * order, but build throws unless a withTimeout variant has run.
 */
package com.renratro.diag.diagnostics.screen;

import com.renratro.diag.diagnostics.screen.layers.TouchScreenControlLayer;
import com.renratro.diag.diagnostics.screen.layers.TouchScreenLayer;
import com.renratro.diag.diagnostics.screen.layers.TouchScreenLayers;
import com.renratro.diag.engine.config.Duration;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Timeout;

import java.util.ArrayList;
import java.util.List;

class AggregateLayerBuilder {

  /**
   * The aggregate dispatches events in this list's order, so the control layer sees each event
   * before the free-hand layer; build hands over this same list object.
   */
  private final List<TouchScreenLayer> layers = new ArrayList<>();
  private RollingTimer rollingTimer;

  private AggregateLayerBuilder() {}

  private AggregateLayerBuilder addLayer(TouchScreenLayer layer) {
    layers.add(layer);
    return this;
  }

  AggregateTouchScreenLayer build() {
    if (rollingTimer == null) {
      throw new IllegalStateException("Cannot build an aggregate layer without an timeout handler!");
    }
    return new AggregateTouchScreenLayer(layers, rollingTimer);
  }

  static AggregateLayerBuilder usingControlLayer(TouchScreenControlLayer controlLayer) {
    AggregateLayerBuilder builder = new AggregateLayerBuilder();
    builder.addLayer(controlLayer);
    return builder;
  }

  AggregateLayerBuilder withTimeout(long seconds, Action1<Runnable> handler) {
    rollingTimer = RollingTimer.create(handler, Duration.seconds(seconds));
    return this;
  }

  /**
   * RollingTimer.create throws IllegalArgumentException when the converted interval is zero or
   * negative.
   */
  AggregateLayerBuilder withTimeout(Timeout timeout) {
    rollingTimer =
        RollingTimer.create(
            timeout.handler, Duration.milliseconds(timeout.duration.milliseconds()));
    return this;
  }

  AggregateLayerBuilder withFreeHandLayer(TouchScreenColors colors) {
    // Colors without a drawing paint add no layer, and the builder is returned unchanged.
    if (colors.drawingColor == null) {
      return this;
    }
    return addLayer(TouchScreenLayers.freeHand(colors.drawingColor));
  }
}
