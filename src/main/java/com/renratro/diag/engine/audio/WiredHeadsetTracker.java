/*
 * Keeps one earphone state that update rewrites from each headset-plug broadcast and getState
 * reads. The tracker only stores the state, so whoever delivers the intents decides when it
 * changes.
 */
package com.renratro.diag.engine.audio;

import android.content.Intent;

/**
 * Follows the wired headset through ACTION_HEADSET_PLUG: state 1 is plugged, 0 unplugged, and a
 * missing state unspecified.
 */
class WiredHeadsetTracker implements ContributorFromIntent<EarphoneState> {
    private EarphoneState currentState;

    WiredHeadsetTracker(EarphoneState initialState) {
        currentState = initialState;
    }

    @Override
    public String intentAction() {
        return Intent.ACTION_HEADSET_PLUG;
    }

    @Override
    public void update(Intent intent) {
        // Intents for other actions leave the state unchanged.
        if (!intentAction().equals(intent.getAction())) {
            return;
        }
        // A missing extra reads as -1, which falls to unspecified like any other unknown value.
        switch (intent.getIntExtra("state", -1)) {
            case 1:
                currentState = EarphoneState.plugged;
                break;
            case 0:
                currentState = EarphoneState.unplugged;
                break;
            default:
                currentState = EarphoneState.unspecified;
        }
    }

    @Override
    public EarphoneState getState() {
        return currentState;
    }
}
