/*
 * Single-touch grid: down and move turn cells on and they stay on. Lifting a finger clears the
 * highlight and is the only point where completion is checked.
 */
package com.renratro.diag.diagnostics.screen.layers;

import android.graphics.Paint;

class SingleTouchGridScreenLayer extends GridTouchScreenLayer {
    SingleTouchGridScreenLayer(int cols, int rows, GridDatabase database, Paint fillPaint, Paint strokePaint) {
        super(cols, rows, database, fillPaint, strokePaint);
    }

    SingleTouchGridScreenLayer(int cols, int rows, GridDatabase database, Paint fillPaint, Paint highlightFillPaint, Paint strokePaint) {
        super(cols, rows, database, fillPaint, highlightFillPaint, strokePaint);
    }

    @Override
    public void onTouchDown(int fingerId, int x, int y) {
        activateCell(fingerId, x, y);
    }

    @Override
    public void onTouchUp(int fingerId, int x, int y) {
        // Set to the invalid coordinate so no cell keeps the highlight after the lift.
        disableUserTouch();

        checkCompletion();
    }

    @Override
    public void onTouchMove(int fingerId, int x, int y) {
        activateCell(fingerId, x, y);
    }
}
