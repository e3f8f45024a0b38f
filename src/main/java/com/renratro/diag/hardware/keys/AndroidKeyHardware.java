/*
 * Detects presses of one chosen key and calls keyAction with true. Power, home and recents are
 * caught through system broadcasts, with a receiver registered in the constructor. The volume and
 * back keys depend on the owner forwarding key codes to sendKeyCode. unregister must be called to
 * release any broadcast receiver.
 */
package com.renratro.diag.hardware.keys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Function;
import com.renratro.diag.statistic.DiagLogger;

@Deprecated
class AndroidKeyHardware implements KeyHardware {
    private final Action1<Boolean> keyAction;
    private final Context context;
    private final BroadcastReceiver receiver;
    /**
     * The key this instance watches; sendKeyCode compares against it.
     */
    private final Keys keys;

    /**
     * Extra name and values from the close-system-dialogs broadcast that tell a home press from a
     * recents press.
     */
    static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    static final String SYSTEM_DIALOG_REASON_VALUE_HOME = "homekey";
    static final String SYSTEM_DIALOG_REASON_VALUE_RECENTS = "recentapps";

    AndroidKeyHardware(Context context, Keys defaultKeys, Action1<Boolean> keyAction) {
        this.context = context;
        this.keyAction = keyAction;
        this.keys = defaultKeys;

        BroadcastReceiver buttonPressReceiver = null;
        Function<Intent, Boolean> predicate = null;
        // Home and recents both arrive on this broadcast; only the power key swaps it for
        // screen-off.
        String intentFilter = Intent.ACTION_CLOSE_SYSTEM_DIALOGS;

        // The volume and back keys leave the predicate null, so no receiver is registered and only
        // sendKeyCode can fire for them.
        switch (defaultKeys) {
            case PowerKey:
                // Any screen-off broadcast counts as a power-key press.
                predicate = intent -> true;
                intentFilter = Intent.ACTION_SCREEN_OFF;
                break;
            case HomeKey:
                predicate = matchIntentReason(SYSTEM_DIALOG_REASON_VALUE_HOME);
                break;
            case RecentAppKey:
                predicate = matchIntentReason(SYSTEM_DIALOG_REASON_VALUE_RECENTS);
                break;
        }

        if (predicate != null)
            context.registerReceiver(buttonPressReceiver = new PredicatedReceiver(predicate, () -> keyAction.execute(true)), new IntentFilter(intentFilter));

        // Stays null for keys without a broadcast, which unregister relies on.
        this.receiver = buttonPressReceiver;
    }

    @Override
    public void sendKeyCode(int keyCode) {
        // A key code fires only when it matches the watched key; for example, KEYCODE_VOLUME_UP
        // does nothing when keys is VolumeDownKey.
        if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && this.keys == Keys.VolumeDownKey)) {
            keyAction.execute(true);
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP && this.keys == Keys.VolumeUpKey)) {
            keyAction.execute(true);
        } else if ((keyCode == KeyEvent.KEYCODE_BACK && this.keys == Keys.BackKey)) {
            keyAction.execute(true);
        }
    }

    @Override
    public void unregister() {
        // Unregistering a receiver that is not registered, such as on a second call, throws
        // IllegalArgumentException, which is logged instead of propagated.
        try {
            if (this.receiver != null) {
                this.context.unregisterReceiver(this.receiver);
            }
        } catch (IllegalArgumentException iae) {
            DiagLogger.throwable(iae);
        }

    }

    private Function<Intent, Boolean> matchIntentReason(String reason) {
        return intent -> {
            final String action = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // A broadcast without the reason extra never matches.
            return action != null && action.equals(reason);
        };
    }

    /**
     * Runs onMatch for each received broadcast that the predicate accepts.
     */
    static class PredicatedReceiver extends BroadcastReceiver {
        private final Function<Intent, Boolean> predicate;
        private final Runnable onMatch;

        PredicatedReceiver(Function<Intent, Boolean> predicate, Runnable onMatch) {
            this.predicate = predicate;
            this.onMatch = onMatch;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (predicate.apply(intent)) {
                onMatch.run();
            }
        }
    }
}
