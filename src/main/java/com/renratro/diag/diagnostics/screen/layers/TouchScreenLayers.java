/*
 * Static factories for the touch layers. The grid factories validate their input, build the
 * GridCell list a GridDatabase needs, and wrap it in a single-touch or multi-touch grid layer. A
 * fixed grid contains every cell, while a format grid contains only the positions marked with
 * FILLED_CELL_SYMBOL.
 */
package com.renratro.diag.diagnostics.screen.layers;

import android.graphics.Paint;

import com.renratro.diag.engine.util.ListUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TouchScreenLayers {
    /**
     * Any other character leaves that position without a cell, so it never needs touching.
     */
    private static final char FILLED_CELL_SYMBOL = '1';

    public static TouchScreenLayer freeHand(Paint paint) {
        return new FreeHandTouchScreenLayer(paint);
    }

    public static TouchScreenControlLayer fixedGrid(int cols, int rows, Paint defaultPaint, Paint highlightPaint, Paint strokePaint) {
        if (cols <= 0) {
            throw new IllegalArgumentException("Number of columns must be positive");
        }

        if (rows <= 0) {
            throw new IllegalArgumentException("Number of rows must be positive");
        }

        List<GridCell> cells = new ArrayList<>();
        int maxNumCells = cols * rows;
        for (int i = 0; i < maxNumCells; i++) {
            // Row-major numbering: with cols 3 and rows 2, index 4 becomes cell (1,1).
            cells.add(new GridCell(i % cols, i / cols));
        }

        GridDatabase db = new GridDatabase(cells);
        return new SingleTouchGridScreenLayer(cols, rows, db, defaultPaint, highlightPaint, strokePaint);
    }

    public static TouchScreenControlLayer customGrid(List<String> format, Paint defaultPaint, Paint highlightPaint, Paint strokePaint) {
        checkGridFormat(format);

        int rows = format.size();
        // checkGridFormat has ensured every row has this length.
        int cols = format.get(0).length();

        // A format with no '1' gives an empty cell list, which allActive reports as complete.
        GridDatabase db = new GridDatabase(createCellList(format));
        return new SingleTouchGridScreenLayer(cols, rows, db, defaultPaint, highlightPaint, strokePaint);
    }

    public static TouchScreenControlLayer multiTouchGrid(List<String> format, Paint defaultPaint, Paint strokePaint) {
        checkGridFormat(format);

        int rows = format.size();
        int cols = format.get(0).length();

        GridDatabase db = new GridDatabase(createCellList(format));
        return new MultiTouchGridScreenLayer(cols, rows, db, defaultPaint, strokePaint);
    }

    private static void checkGridFormat(List<String> format) {
        if (format.size() == 0) {
            throw new IllegalArgumentException("Format list must contain at least one item");
        }

        // Collects the distinct row lengths: ["101","11"] gives {3, 2}, so the size is 2 and the
        // next check throws.
        Set<Integer> rows = new HashSet<>(
                ListUtil.map(format, String::length));

        if (rows.size() != 1) {
            throw new IllegalArgumentException("Items in the format list must have the same number of items; found: "
                    + rows);
        }

        // All rows share one length by now, so checking the first covers them all.
        if (format.get(0).length() <= 0) {
            throw new IllegalArgumentException("Items in the format list cannot be empty strings.");
        }
    }

    private static List<GridCell> createCellList(List<String> format) {
        List<GridCell> cells = new ArrayList<>();

        int y = 0;
        for (String row : format) {
            int x = 0;
            for (char symbol : row.toCharArray()) {
                if (symbol == FILLED_CELL_SYMBOL) {
                    // x and y count every character and row, marked or not, so gaps keep the cells
                    // at their screen positions.
                    cells.add(new GridCell(x, y));
                }

                x++;
            }

            y++;
        }

        return cells;
    }
}
