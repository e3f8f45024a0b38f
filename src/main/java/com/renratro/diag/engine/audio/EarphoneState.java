package com.renratro.diag.engine.audio;

/**
 * Whether earphones are connected; unspecified when it cannot be told.
 */
public enum EarphoneState {
    /**
     * WiredHeadsetTracker reports unspecified when the plug intent carries no usable state.
     */
    plugged, unplugged, unspecified
}
