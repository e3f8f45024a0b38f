package com.renratro.diag.diagnostics.screen;

/**
 * Which input a digitizer test accepts.
 */
enum InteractionMode {
    /**
     * Package-private, so only code in this package picks a mode.
     */
    FINGER, STYLUS, HOVER
}
