/*
 * Base for the grid layers: it converts pixel touches into cell coordinates with per-axis scales
 * set by onSizeChanged, keeps cell state in a GridDatabase, and lets subclasses decide when cells
 * turn on or off. onDraw fills each active cell, using the highlight paint for the cell under the
 * latest touch, then outlines every cell. checkCompletion runs the completion delegate once all
 * cells are active.
 */
package com.renratro.diag.diagnostics.screen.layers;

import android.graphics.Canvas;
import android.graphics.Paint;

abstract class GridTouchScreenLayer implements TouchScreenControlLayer {
    // marks that no cell is under the user's finger, so no cell gets the highlight color
    private static final int INVALID_COORD = -1;

    private final int cols;
    private final int rows;
    private final GridDatabase database;

    /**
     * Latches after the first run so the delegate fires at most once, even if later touches keep
     * every cell active.
     */
    private boolean completionDelegateHasBeenNotified = false;
    private Runnable completionDelegate;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint highlightFillPaint;
    /**
     * Pixels per column and per row; both stay 0 until onSizeChanged runs.
     */
    private float xScale = 0;
    private float yScale = 0;
    /**
     * Cell coordinates of the latest touch, used only to pick the highlight cell.
     */
    private int userX;
    private int userY;

    GridTouchScreenLayer(int cols, int rows, GridDatabase database, Paint fillPaint, Paint highlightFillPaint, Paint strokePaint) {
        this.cols = cols;
        this.rows = rows;
        this.database = database;
        // Copied so that forcing FILL or STROKE here leaves the caller's Paint unchanged.
        this.fillPaint = new Paint(fillPaint);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.strokePaint = new Paint(strokePaint);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.highlightFillPaint = highlightFillPaint;
        this.highlightFillPaint.setStyle(Paint.Style.FILL);
    }

    GridTouchScreenLayer(int cols, int rows, GridDatabase database, Paint fillPaint, Paint strokePaint) {
        this(cols, rows, database, fillPaint, fillPaint, strokePaint);
    }

    @Override
    public void setCompletionDelegate(Runnable completionDelegate) {
        this.completionDelegate = completionDelegate;
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // Example: w 1080 and cols 4 give 270.0 pixels per column.
        xScale = (float) w / cols;
        yScale = (float) h / rows;
    }

    @Override
    public void onDraw(Canvas canvas) {
        for (GridCell cell : database.allCells()) {
            if (cell.isActive()) {
                if (cell.x == userX && cell.y == userY) {
                    drawRect(cell.x, cell.y, canvas, highlightFillPaint);
                } else {
                    drawRect(cell.x, cell.y, canvas, fillPaint);
                }
            }

            // The outline is drawn after any fill so the border stays visible, and inactive cells
            // get only the outline.
            drawRect(cell.x, cell.y, canvas, strokePaint);
        }
    }

    @Override
    public abstract void onTouchDown(int fingerId, int x, int y);

    @Override
    public abstract void onTouchUp(int fingerId, int x, int y);

    @Override
    public abstract void onTouchMove(int fingerId, int x, int y);

    private void drawRect(int x, int y, Canvas canvas, Paint paint) {
        // Example: cell (2,1) with scales 270 and 480 covers 540,480 to 810,960.
        canvas.drawRect(x * xScale, y * yScale, (x + 1) * xScale, (y + 1) * yScale, paint);
    }

    void activateCell(int fingerId, int x, int y) {
        // The cast truncates, so x 600 over a scale of 270 gives column 2. A position past the
        // right edge gives a column with no cell, so nothing is activated.
        userX = (int) (x / xScale);
        userY = (int) (y / yScale);

        database.activate(fingerId, userX, userY);
    }

    void deactivateCell(int x, int y) {
        userX = (int) (x / xScale);
        userY = (int) (y / yScale);

        database.deactivate(userX, userY);
    }

    void deactivateCellUsingFinger(int fingerId) {
        database.deactivateCellByFingerId(fingerId);
    }

    void disableUserTouch() {
        userX = INVALID_COORD;
        userY = INVALID_COORD;
    }

    void checkCompletion() {
        // Without a delegate the check is skipped and the latch stays unset, so a delegate set
        // later can still fire.
        if (completionDelegate == null || completionDelegateHasBeenNotified) {
            return;
        }

        // the grid has been completed if all cells were activated
        if (database.allActive()) {
            completionDelegate.run();
            completionDelegateHasBeenNotified = true;
        }
    }
}
