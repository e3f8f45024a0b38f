/*
 * One touchable grid position with an active flag and the id of the finger that last activated it.
 */
package com.renratro.diag.diagnostics.screen.layers;

class GridCell {
    final int x;
    final int y;
    private boolean isActive;
    /**
     * -1 while no finger holds the cell; deactivate restores it.
     */
    private int activeFingerId = -1;

    GridCell(int x, int y) {
        this.x = x;
        this.y = y;
        this.isActive = false;
    }

    void activate(int fingerId) {
        this.isActive = true;
        this.activeFingerId = fingerId;
    }

    void deactivate() {
        this.isActive = false;
        this.activeFingerId = -1;
    }

    boolean isActive() {
        return isActive;
    }

    boolean isActivatedByFingerId(int fingerId) {
        return activeFingerId == fingerId;
    }
}
