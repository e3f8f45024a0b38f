/*
 * Reports the end of an incoming call by watching phone call-state changes. Each new state is
 * appended to a three-entry history. The callback fires when that history ends with ringing,
 * off-hook, idle (answered then hung up) or with ringing, idle (never answered).
 */
package com.renratro.diag.engine.telephony;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class IncomingCallDetector extends PhoneStateListener {
    interface Callbacks {
        void incomingCallCompleted();
    }
    
    private static final Sequence<Integer> incomingCallEndedPattern =
            new Sequence<>(new Integer[]{TelephonyManager.CALL_STATE_RINGING, 
                           TelephonyManager.CALL_STATE_OFFHOOK,
                           TelephonyManager.CALL_STATE_IDLE});
    
    private static final Sequence<Integer> incomingCallMissedPattern =
            new Sequence<>(new Integer[]{TelephonyManager.CALL_STATE_RINGING,
                           TelephonyManager.CALL_STATE_IDLE});
    
    private final Callbacks callbacks;
    /**
     * Capacity three matches the longest pattern; older states drop off the front.
     */
    private final Sequence.Fifo<Integer> pattern = new Sequence.Fifo<Integer>(3);
    
    IncomingCallDetector(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
    
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        
        pattern.add(state);
        // An outgoing call gives idle, off-hook, idle, which matches neither pattern.
        if (incomingCallEndedPattern.isSuffixOf(pattern) || incomingCallMissedPattern.isSuffixOf(pattern)) {
            if (callbacks != null) {
                callbacks.incomingCallCompleted();
            }
        }
    }
}
