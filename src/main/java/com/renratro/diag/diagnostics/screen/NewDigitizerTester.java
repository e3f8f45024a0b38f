/*
 * Connects one aggregate layer to a canvas view and to completion: when the control layer reports
 * completion, the aggregate is stopped and then the caller's handler runs.
 */
package com.renratro.diag.diagnostics.screen;

import android.content.Context;
import android.view.View;

import com.renratro.diag.diagnostics.screen.layers.TouchScreenControlLayer;
import com.renratro.diag.engine.util.Once;

class NewDigitizerTester implements ViewBasedTester {

  private final AggregateTouchScreenLayer aggregateLayer;
  private final InteractionMode interactionMode;

  NewDigitizerTester(
      InteractionMode interactionMode,
      TouchScreenControlLayer controlLayer,
      AggregateTouchScreenLayer aggregateLayer,
      Runnable completionHandler) {
    this.aggregateLayer = aggregateLayer;
    this.interactionMode = interactionMode;
    controlLayer.setCompletionDelegate(
        Once.fromRunnable(
            () -> {
              // Stopping first cancels the timeout and drops further events before the caller's
              // handler runs.
              this.aggregateLayer.stop();
              completionHandler.run();
            }));
  }

  @Override
  public View getView(Context context) {
    DigitizerCanvasView view = new DigitizerCanvasView(context, interactionMode);
    view.setListener(aggregateLayer);
    // Each call builds a new view and arms the timer from this moment.
    aggregateLayer.start();
    return view;
  }

  @Override
  public void stop() {
    aggregateLayer.stop();
  }
}
