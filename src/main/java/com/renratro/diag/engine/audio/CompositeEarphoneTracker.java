/*
 * Combines headset contributors into one earphone state that is reported through an Action1
 * listener. After each broadcast, update folds the contributor states: any plugged state makes the
 * result plugged, and anything else, unspecified included, gives unplugged. The listener hears
 * only changes. Because the stored state starts unspecified and a fold never yields it, the first
 * fold always notifies. Unregistering also closes any Bluetooth profile proxies.
 */
package com.renratro.diag.engine.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;

import com.renratro.diag.engine.util.Action1;

import java.util.List;

class CompositeEarphoneTracker extends AggregateContributorFromIntent<EarphoneState>
        implements EarphoneConnection {

    private final Action1<EarphoneState> earphoneListener;
    private EarphoneState currentState = EarphoneState.unspecified;

    CompositeEarphoneTracker(Context context,
                             Action1<EarphoneState> earphoneListener,
                             List<ContributorFromIntent<EarphoneState>> contributors) {
        super(context, contributors);
        this.earphoneListener = earphoneListener;
        this.startListening();
    }

    @Override
    protected void update(List<EarphoneState> earphoneStates) {
        EarphoneState newState;
        // For example, [unplugged, unspecified] folds to unplugged, while [unplugged, plugged]
        // folds to plugged.
        if (earphoneStates.contains(EarphoneState.plugged)) {
            newState = EarphoneState.plugged;
        } else {
            newState = EarphoneState.unplugged;
        }

        if (newState != currentState) {
            currentState = newState;
            notifyListener(newState);
        }
    }

    private void notifyListener(EarphoneState newState) {
        if (this.earphoneListener != null) {
            this.earphoneListener.execute(newState);
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // Only Bluetooth contributors hold a profile proxy, and closing it releases the profile
        // service binding.
        for (ContributorFromIntent<EarphoneState> contributor : contributors) {
            if (contributor instanceof BluetoothProfileTracker) {
                ((BluetoothProfileTracker) contributor).close();
            }
        }
    }

    static ContributorFromIntent<EarphoneState> wiredHeadsetTracker(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        EarphoneState initiallyExist;
        // Without an audio manager the wired state cannot be read, so it starts as unspecified.
        if (audioManager == null) {
            initiallyExist = EarphoneState.unspecified;
        } else {
            initiallyExist = audioManager.isWiredHeadsetOn() ?
                    EarphoneState.plugged :
                    EarphoneState.unplugged;
        }

        return new WiredHeadsetTracker(initiallyExist);
    }

    static ContributorFromIntent<EarphoneState> bluetoothHeadsetTracker(Context context,
                                                                        BluetoothAdapter adapter) {
        return BluetoothProfileTracker.forHeadset(context, adapter);
    }
}
