/*
 * Abstract source of a control layer and its colors; both factories produce a GridLayout.
 */
package com.renratro.diag.diagnostics.screen;

import com.renratro.diag.diagnostics.screen.layers.TouchScreenControlLayer;

import java.util.ArrayList;
import java.util.List;

public abstract class Layout {

  public static Layout grid(List<String> format, TouchScreenColors colors) {
    return new GridLayout(format, colors);
  }

  public static Layout grid(int columns, int rows, TouchScreenColors colors) {
    if (columns <= 0) {
      throw new IllegalArgumentException("Number of columns must be positive");
    }
    if (rows <= 0) {
      throw new IllegalArgumentException("Number of rows must be positive");
    }
    // Builds rows copies of a string of columns "1" characters, so columns 3 and rows 2 give
    // ["111", "111"].
    StringBuilder colBuilder = new StringBuilder();
    for (int i = 0; i < columns; i++) {
      colBuilder.append("1");
    }
    String cols = colBuilder.toString();
    List<String> format = new ArrayList<>();
    for (int i = 0; i < rows; i++) {
      format.add(cols);
    }
    return grid(format, colors);
  }

  /**
   * These abstract methods are package-private, so only classes in this package can implement a
   * Layout.
   */
  abstract TouchScreenControlLayer getLayer(boolean isMulti);

  abstract TouchScreenColors getColors();
}
