/*
 * Records every touch into one Path and draws it as a stroke: down starts a new subpath, move
 * extends it, and lift does nothing.
 */
package com.renratro.diag.diagnostics.screen.layers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class FreeHandTouchScreenLayer implements TouchScreenLayer {
    private final Path path = new Path();
    private final Paint paint;

    FreeHandTouchScreenLayer(Paint paint) {
        // Copied so that setting STROKE leaves the caller's Paint unchanged.
        this.paint = new Paint(paint);
        this.paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onTouchDown(int fingerId, int x, int y) {
        path.moveTo(x, y);
    }

    @Override
    public void onTouchUp(int fingerId, int x, int y) { }

    @Override
    public void onTouchMove(int fingerId, int x, int y) {
        // fingerId is ignored, so all fingers extend the same path.
        path.lineTo(x, y);
    }

    @Override
    public void onSizeChanged(int w, int h) { }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
