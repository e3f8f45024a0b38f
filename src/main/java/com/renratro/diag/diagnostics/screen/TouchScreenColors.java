/*
 * Holds the four Paint objects used by touch-screen layers: fill and highlight as solid fills, an
 * optional free-hand drawing stroke, and a cell edge stroke. Colors arrive as ARGB ints and are
 * turned into Paints by static factories, through either the deprecated constructors or the
 * Builder. A null drawing paint means no free-hand layer is added.
 */
package com.renratro.diag.diagnostics.screen;

import android.graphics.Color;
import android.graphics.Paint;

import com.renratro.diag.engine.util.Function;

public class TouchScreenColors {

  /**
   * Round-capped 10-pixel stroke used for free-hand drawing.
   */
  private static final Function<Integer, Paint> DEFAULT_DRAWING_PAINT = color -> {
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(color);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(10);
    return paint;
  };
  private static final Function<Integer, Paint> DEFAULT_BORDER_PAINT = color -> {
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(color);
    paint.setStrokeWidth(1);
    return paint;
  };

  /**
   * One instance is shared by every TouchScreenColors without a border color, so changing it would
   * change all of them.
   */
  private static final Paint DEFAULT_CELL_EDGE_PAINT = new Paint();
  static {
    DEFAULT_CELL_EDGE_PAINT.setStyle(Paint.Style.STROKE);
    DEFAULT_CELL_EDGE_PAINT.setColor(Color.BLACK);
    DEFAULT_CELL_EDGE_PAINT.setStrokeWidth(1);
  }

  private static final Function<Integer, Paint> SOLID_FILL_PAINT = integer -> {
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(integer);
    return paint;
  };

  final Paint fillColor;
  final Paint highlightColor;
  final Paint drawingColor;
  final Paint edgeColor;

  @Deprecated
  public TouchScreenColors(int fillColor, int highlightColor, int drawingColor) {
    this.fillColor = SOLID_FILL_PAINT.apply(fillColor);
    this.highlightColor = SOLID_FILL_PAINT.apply(highlightColor);
    this.drawingColor = DEFAULT_DRAWING_PAINT.apply(drawingColor);
    // This constructor always uses the black default edge; only the builder can replace it,
    // through setBorderColor.
    this.edgeColor = DEFAULT_CELL_EDGE_PAINT;
  }

  @Deprecated
  public TouchScreenColors(int fillColor, int highlightColor) {
    this.fillColor = SOLID_FILL_PAINT.apply(fillColor);
    this.highlightColor = SOLID_FILL_PAINT.apply(highlightColor);
    // Without a drawing color, the free-hand layer is skipped.
    this.drawingColor = null;
    this.edgeColor = DEFAULT_CELL_EDGE_PAINT;
  }

  private TouchScreenColors(Paint fillColor, Paint highlightColor, Paint drawingColor, Paint edgeColor) {
    this.fillColor = fillColor;
    this.highlightColor = highlightColor;
    this.drawingColor = drawingColor;
    // A null edge falls back to the shared black one-pixel default.
    this.edgeColor = edgeColor == null ? DEFAULT_CELL_EDGE_PAINT : edgeColor;
  }

  public static Builder builder(int fillColor, int highlightColor) {
    return new Builder(fillColor, highlightColor);
  }

  public static class Builder {
    private final Paint fillColor;
    private final Paint highlightColor;
    private Paint drawingColor;
    private Paint borderColor;

    Builder(int fillColor, int highlightColor) {
      this.fillColor = SOLID_FILL_PAINT.apply(fillColor);
      this.highlightColor = SOLID_FILL_PAINT.apply(highlightColor);
    }

    /**
     * A border color yields a one-pixel stroke that replaces the default edge paint.
     */
    public Builder setBorderColor(int color) {
      this.borderColor = DEFAULT_BORDER_PAINT.apply(color);
      return this;
    }

    public Builder setDrawingColor(int drawingColor) {
      this.drawingColor = DEFAULT_DRAWING_PAINT.apply(drawingColor);
      return this;
    }

    /**
     * If setDrawingColor was never called, the resulting colors add no free-hand layer.
     */
    public TouchScreenColors build() {
      if (drawingColor == null) {
        return new TouchScreenColors(fillColor, highlightColor, null, borderColor);
      } else {
        return new TouchScreenColors(fillColor, highlightColor, drawingColor, borderColor);
      }
    }
  }
}
