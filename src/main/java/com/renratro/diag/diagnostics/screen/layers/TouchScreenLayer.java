/*
 * Callbacks a layer gets from the view: pointer events in view pixels, size changes and drawing.
 */
package com.renratro.diag.diagnostics.screen.layers;

import android.graphics.Canvas;

public interface TouchScreenLayer {
    void onTouchUp(int fingerId, int x, int y);

    void onTouchMove(int fingerId, int x, int y);

    void onTouchDown(int fingerId, int x, int y);

    void onSizeChanged(int w, int h);

    void onDraw(Canvas canvas);
}
