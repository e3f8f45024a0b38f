/*
 * Runs cell scans on the platform TelephonyManager, owning at most one PollingNetworkScanner at a
 * time.
 */
package com.renratro.diag.hardware.telephony;

import android.telephony.TelephonyManager;

import com.renratro.diag.execution.Scheduler;

class AndroidTelephonyHardware implements TelephonyHardware {

    private final TelephonyManager manager;
    private PollingNetworkScanner scanner;

    AndroidTelephonyHardware(TelephonyManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean startNetworkScan(Scheduler caller, CellsFoundListener eventListener) {
        // A scanner cannot be restarted after stopScan, so each start stops any previous one and
        // builds a fresh scanner; the method always returns true.
        if (scanner != null) {
            scanner.stopScan();
        }
        scanner = new PollingNetworkScanner(manager);
        scanner.startScan(caller, eventListener::newCells);

        return true;
    }

    @Override
    public void stopNetworkScan() {
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    @Override
    public boolean exists() {
        return true;
    }
}
