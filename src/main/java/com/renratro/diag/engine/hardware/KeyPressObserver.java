package com.renratro.diag.engine.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renratro.diag.statistic.DiagLogger;

import java.util.Objects;

/**
 * Utility to observe the HOME and RECENT button pressing
 */
public class KeyPressObserver {
    /** The context to use for observing */
    private final Context mContext;

    /** The observer to call methods on */
    private IKeyPressedObserver mObserver;

    /** The event receiver to trap the close window events */
    private KeyEventReceiver mReceiver;

    /** THe filter of the window trigger*/
    private final IntentFilter mFilter;

    /**
     * Interface for objects that want to observe HOME and RECENT buttons.
     */
    interface IKeyPressedObserver {
        /** Called when the HOME button is pressed */
        void onHomeKeyPressed();

        /** Called when the RECENT button is pressed */
        void onRecentAppsPressed();
    }

    /**
     * Creates the managing object
     *
     * @param context the context to use for the observation
     */
    KeyPressObserver(Context context) {
        this.mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * Sets the observer to call
     *
     * @param observer the observer to notify when the HOME or RECENT button is pressed
     */
    public void setObserver(IKeyPressedObserver observer) {
        this.mObserver = observer;
        // Each call creates a new receiver, so any receiver already registered should be stopped
        // before the observer is replaced.
        this.mReceiver = new KeyEventReceiver();
    }

    /**
     * starts observing the button pressing
     */
    public void startObserving() {
        // Without a prior setObserver there is no receiver, and starting does nothing.
        if(mReceiver != null) {
            try {
                // A duplicate registration or an unregister of a receiver that is not registered
                // is logged instead of being thrown.
                mContext.registerReceiver(mReceiver, mFilter);
            } catch(IllegalArgumentException e) {
                DiagLogger.throwable(e);
            }
        }
    }

    /**
     * stops observing the button pressing
     */
    public void stopObserving() {
        if(mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch(IllegalArgumentException e) {
                DiagLogger.throwable(e);
            }
        }
    }

    /**
     * Intermediary class between the notifying source and the observer
     */
    class KeyEventReceiver extends BroadcastReceiver {
        /** The key to search the event source into the intent extas */
        static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        /** The value linked to the HOME button pressing */
        static final String SYSTEM_DIALOG_REASON_VALUE_HOME = "homekey";
        /** The value linked to the RECENT button pressing */
        static final String SYSTEM_DIALOG_REASON_VALUE_RECENTS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {

            //check whether the event is of a close windows, which is set off at each button pressing
            if(Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                //if it was a close window event, get the source
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Reasons other than the home and recents values are ignored.
                if(reason != null && mObserver != null) {
                    //depending on the button that was pressed, notify the observer with the proper method for
                    //further managing
                    if (reason.equals(SYSTEM_DIALOG_REASON_VALUE_HOME)) {
                        mObserver.onHomeKeyPressed();
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_VALUE_RECENTS)) {
                        mObserver.onRecentAppsPressed();
                    }
                }
            }
        }
    }
}
