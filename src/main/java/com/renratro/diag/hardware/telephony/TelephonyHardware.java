/*
 * Abstracts telephony access: with returns an implementation backed by TelephonyManager, or one
 * that reports no hardware when the system service is unavailable.
 */
package com.renratro.diag.hardware.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Scheduler;

import java.util.List;

//this would be like a mockable system api
public interface TelephonyHardware {

    /**
     * Receives one Result per poll, holding either the list of cells seen or a failure message.
     */
    interface CellsFoundListener {

        void newCells(Result<List<NetworkCell>> networkCells);
    }

    static TelephonyHardware with(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return new NoTelephonyHardware();
        }

        return new AndroidTelephonyHardware(telephonyManager);
    }

    boolean exists();

    boolean startNetworkScan(Scheduler caller, CellsFoundListener callbackListener);

    void stopNetworkScan();
}
