/*
 * Holds a grid's cells and finds them by a linear scan over the list, taking the first match. The
 * grid counts as complete when no inactive cell is found.
 */
package com.renratro.diag.diagnostics.screen.layers;

import com.renratro.diag.engine.util.ListUtil;
import com.renratro.diag.engine.util.Option;

import java.util.List;

class GridDatabase {
    private final List<GridCell> cells;

    GridDatabase(List<GridCell> cells) {
        this.cells = cells;
    }

    void activate(int fingerId, int x, int y) {
        // Coordinates with no cell, such as a gap or a spot off the grid, change nothing.
        findCell(x, y).also(c -> c.activate(fingerId));
    }

    void deactivate(int x, int y) {
        findCell(x, y).also(GridCell::deactivate);
    }

    boolean allActive() {
        return ListUtil.first(cells, c -> !c.isActive())
                .map($ -> false)
                .getOrElse(() -> true);
    }

    Iterable<GridCell> allCells() {
        return cells;
    }

    void deactivateCellByFingerId(int fingerId) {
        ListUtil.first(cells, c -> c.isActivatedByFingerId(fingerId))
                .also(GridCell::deactivate);
    }

    private Option<GridCell> findCell(int x, int y) {
        return ListUtil.first(cells, c -> c.x == x && c.y == y);
    }
}
