/*
 * Treats Do Not Disturb as silence. The state is read from the notification manager when the
 * tracker is built. It is read again each time an interruption-filter-changed broadcast arrives,
 * and broadcasts with other actions leave it unchanged.
 */
package com.renratro.diag.engine.audio;

import android.app.NotificationManager;
import android.content.Intent;

/**
 * Tracks the Do-Not-Disturb filter mode.
 * Distinguishes silent mode and non-silent mode while available.
 */
/*package*/ class DoNotDisturbTracker implements ContributorFromIntent<Silent> {

    private final NotificationManager notificationManager;
    private Silent currentState;

    DoNotDisturbTracker(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
        currentState = this.syncState();
    }

    @Override
    public Silent getState() {
        return currentState;
    }

    @Override
    public void update(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(this.intentAction())) {
            currentState = syncState();
        }
    }

    private Silent syncState() {
        int filter = notificationManager.getCurrentInterruptionFilter();
        // Any filter other than INTERRUPTION_FILTER_ALL counts as silent, so priority-only,
        // alarms-only, none and an unknown filter value all give silent.
        boolean nowSilent = filter != NotificationManager.INTERRUPTION_FILTER_ALL;
        return nowSilent ? Silent.silent : Silent.notSilent;
    }

    @Override
    public String intentAction() {
        return NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED;
    }
}
