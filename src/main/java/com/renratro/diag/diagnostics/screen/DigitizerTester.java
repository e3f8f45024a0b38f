/*
 * Factory methods that wire a layout's control layer, an aggregate layer with a rolling timeout
 * and a completion handler into a NewDigitizerTester. touch, stylus and hover differ only in
 * interaction mode; each uses the single-touch control layer, plus a free-hand layer when the
 * colors carry a drawing paint. multiTouch uses the multi-touch control layer in finger mode and
 * never adds a free-hand layer.
 */
package com.renratro.diag.diagnostics.screen;

import com.renratro.diag.diagnostics.screen.layers.TouchScreenControlLayer;
import com.renratro.diag.execution.Timeout;

public interface DigitizerTester {

  static ViewBasedTester touch(
      Layout layout, Timeout timeout, Runnable completionHandler) {
    // The same control layer object is both the aggregate's first layer and the target of the
    // tester's completion delegate, so the layer that receives events is the one that reports
    // completion.
    TouchScreenControlLayer controlLayer = layout.getLayer(false);
    AggregateTouchScreenLayer rootLayer =
        AggregateLayerBuilder.usingControlLayer(controlLayer)
            .withFreeHandLayer(layout.getColors())
            .withTimeout(timeout)
            .build();
    return new NewDigitizerTester(InteractionMode.FINGER, controlLayer, rootLayer, completionHandler);
  }

  static ViewBasedTester stylus(
      Layout layout, Timeout timeout, Runnable completionHandler) {
    TouchScreenControlLayer controlLayer = layout.getLayer(false);
    AggregateTouchScreenLayer rootLayer =
        AggregateLayerBuilder.usingControlLayer(controlLayer)
            .withFreeHandLayer(layout.getColors())
            .withTimeout(timeout)
            .build();
    return new NewDigitizerTester(InteractionMode.STYLUS, controlLayer, rootLayer, completionHandler);
  }

  static ViewBasedTester hover(Layout layout, Timeout timeout, Runnable completionHandler) {
    TouchScreenControlLayer controlLayer = layout.getLayer(false);
    AggregateTouchScreenLayer rootLayer =
        AggregateLayerBuilder.usingControlLayer(controlLayer)
            .withFreeHandLayer(layout.getColors())
            .withTimeout(timeout)
            .build();
    return new NewDigitizerTester(InteractionMode.HOVER, controlLayer, rootLayer, completionHandler);
  }

  static ViewBasedTester multiTouch(Layout layout, Timeout timeout, Runnable completionHandler) {
    TouchScreenControlLayer controlLayer = layout.getLayer(true);
    AggregateTouchScreenLayer rootLayer =
        AggregateLayerBuilder.usingControlLayer(controlLayer).withTimeout(timeout).build();
    return new NewDigitizerTester(InteractionMode.FINGER, controlLayer, rootLayer, completionHandler);
  }
}
