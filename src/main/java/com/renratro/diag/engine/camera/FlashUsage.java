package com.renratro.diag.engine.camera;

/**
 * When the flash (or torch) is lit during preview and capture.
 */
public enum FlashUsage {
    /**
     * Renaming a constant changes the string name() returns and valueOf accepts.
     */
    never,
    previewAndCapture,
    onlyCapture
}
