/*
 * Used when no TelephonyManager is available: exists is false, startNetworkScan returns false
 * without calling the listener, and stopping does nothing.
 */
package com.renratro.diag.hardware.telephony;

import com.renratro.diag.execution.Scheduler;

class NoTelephonyHardware implements TelephonyHardware {

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public boolean startNetworkScan(Scheduler caller, TelephonyHardware.CellsFoundListener eventHandler) {
        return false;
    }

    @Override
    public void stopNetworkScan() {

    }
}
