/*
 * Keeps a Silent value derived from the ringer mode, taken from the constructor argument and then
 * from RINGER_MODE_CHANGED_ACTION broadcasts; other actions are ignored. Only RINGER_MODE_NORMAL
 * counts as notSilent, so vibrate, silent, or a broadcast missing the extra (read as -1) all give
 * silent.
 */
package com.renratro.diag.engine.audio;

import android.content.Intent;
import android.media.AudioManager;

class RingerModeTracker implements ContributorFromIntent<Silent> {
    private Silent currentState;

    private static final int NO_RINGER_MODE = -1;

    RingerModeTracker(int currentRingerMode) {
        currentState = syncState(currentRingerMode);
    }

    @Override
    public Silent getState() {
        return currentState;
    }

    @Override
    public void update(Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.equals(intentAction()))
            return;

        int currentRingerMode = intent.getIntExtra
                (AudioManager.EXTRA_RINGER_MODE, NO_RINGER_MODE);
        currentState = syncState(currentRingerMode);
    }

    private Silent syncState(int audioMode) {
        return audioMode == AudioManager.RINGER_MODE_NORMAL
                ? Silent.notSilent : Silent.silent;
    }

    @Override
    public String intentAction() {
        return AudioManager.RINGER_MODE_CHANGED_ACTION;
    }
}
