/*
 * A broadcast receiver that hands every intent it receives to a single InterruptionListener.
 * Callers choose which broadcasts count by passing a filter to register, and they detach it from
 * the stored context with unregister.
 */
package com.renratro.diag.engine.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renratro.diag.statistic.DiagLogger;

/**
 * Forwards received broadcasts to an interruption listener.
 */
class AudioInterruption extends BroadcastReceiver {

    interface InterruptionListener {
        public void interrupted(Intent action);
    }

    private final InterruptionListener interruptionListener;
    private final Context context;

    protected AudioInterruption(final Context context, final InterruptionListener interruptionListener) {
        this.interruptionListener = interruptionListener;
        this.context = context;
    }

    protected void register(IntentFilter filter) {
        this.context.registerReceiver((BroadcastReceiver)this, filter);
    }

    protected void unregister() {
        try {
            // Unregistering a receiver that is not registered, such as on a second call, throws
            // IllegalArgumentException; it is logged rather than rethrown.
            this.context.unregisterReceiver((BroadcastReceiver)this);
        }
        catch (IllegalArgumentException e) {
            DiagLogger.throwable(e);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // No filtering happens here; the listener gets the whole intent and reads its action
        // itself.
        this.interruptionListener.interrupted(intent);
    }
}
