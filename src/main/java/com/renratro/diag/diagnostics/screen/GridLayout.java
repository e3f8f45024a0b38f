/*
 * Grid-shaped Layout that turns a row format list and a color set into a grid control layer.
 */
package com.renratro.diag.diagnostics.screen;

import com.renratro.diag.diagnostics.screen.layers.TouchScreenControlLayer;
import com.renratro.diag.diagnostics.screen.layers.TouchScreenLayers;

import java.util.List;

class GridLayout extends Layout {

  final List<String> format;
  TouchScreenColors colors;

  public GridLayout(List<String> format, TouchScreenColors colors) {
    this.format = format;
    this.colors = colors;
  }

  @Override
  TouchScreenControlLayer getLayer(boolean isMulti) {
    // The multi-touch grid takes only the fill and edge paints; the single-touch grid also uses
    // the highlight paint.
    if (isMulti) {
      return TouchScreenLayers.multiTouchGrid(format, colors.fillColor, colors.edgeColor);
    }
    return TouchScreenLayers.customGrid(format, colors.fillColor, colors.highlightColor, colors.edgeColor);
  }

  @Override
  TouchScreenColors getColors() {
    return colors;
  }
}
