/*
 * Folds silence contributors into one flag that is silent whenever any contributor reports silent.
 * The constructor syncs the state at once without notifying, since no listener exists yet.
 * setListener delivers the current state immediately and then listens, and a null listener
 * unregisters the receiver.
 */
package com.renratro.diag.engine.audio;

import android.content.Context;

import java.util.List;

class CompositeSilenceTracker extends AggregateContributorFromIntent<Silent> {

    public interface Listener {
        public void onChange(boolean isSilent);
    }

    private CompositeSilenceTracker.Listener listener;
    private Silent currentState; // initialized in sync().

    CompositeSilenceTracker(Context context, List<ContributorFromIntent<Silent>> contributors) {
        super(context, contributors);
        // The field starts null and a fold never yields null, so this call always assigns it. With
        // no contributors the result is notSilent.
        currentState = this.sync();
    }

    /** Manually synchronize state with underlying state. */
    private Silent sync() {
        this.update();
        return currentState;
    }

    void setListener(CompositeSilenceTracker.Listener listener) {
        this.listener = listener;
        if (this.listener == null) {
            this.unregister();
        } else {
            notifyListener(currentState);
            startListening();
        }
    }

    @Override
    protected void update(List<Silent> silencStates) {
        final Silent newState;
        if (silencStates.contains(Silent.silent)) {
            newState = Silent.silent;
        } else {
            newState = Silent.notSilent;
        }

        if (newState != currentState) {
            currentState = newState;
            notifyListener(newState);
        }
    }

    private void notifyListener(Silent newState) {
        if (this.listener != null) {
            boolean isSilent = newState == Silent.silent;
            this.listener.onChange(isSilent);
        }
    }
}
