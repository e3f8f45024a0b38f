/*
 * Multi-touch grid: a cell stays active only while a finger rests on it, so completion needs every
 * cell covered at once. Lifting turns off the cell under the lift point.
 */
package com.renratro.diag.diagnostics.screen.layers;

import android.graphics.Paint;

class MultiTouchGridScreenLayer extends GridTouchScreenLayer {
    MultiTouchGridScreenLayer(int cols, int rows, GridDatabase database, Paint fillPaint, Paint strokePaint) {
        super(cols, rows, database, fillPaint, strokePaint);
    }

    @Override
    public void onTouchDown(int fingerId, int x, int y) {
        activateCell(fingerId, x, y);
        checkCompletion();
    }

    @Override
    public void onTouchUp(int fingerId, int x, int y) {
        deactivateCell(x, y);
    }

    @Override
    public void onTouchMove(int fingerId, int x, int y) {
        // Releasing the old cell first means a finger still inside one cell leaves that cell
        // active.
        deactivateCellUsingFinger(fingerId);
        activateCell(fingerId, x, y);
        checkCompletion();
    }
}
