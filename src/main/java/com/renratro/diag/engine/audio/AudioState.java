package com.renratro.diag.engine.audio;

/**
 * What an AudioPlayer reports to its state handler.
 */
public enum AudioState {
    /**
     * Handlers may receive failures, ring-mode conditions and playback states alike.
     */
    audioServiceUnavailable, stopped, decodingError, portUnavailable, ringModeRequired,
    ringModeAvailable, portJustBecameAvailable, playing, audioFocusRejected, unspecified, paused
}
