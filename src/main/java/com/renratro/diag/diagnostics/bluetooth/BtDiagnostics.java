package com.renratro.diag.diagnostics.bluetooth;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.hardware.bluetooth.BtHardware;

public interface BtDiagnostics {

    /**
     * Passes when Bluetooth is on or can be turned on.
     */
    static InterruptibleDiagnostic hardwareSupportDiagnostic(BtHardware hardware) {
        // Result codes are 1 for on or turned on, 0 for an error event and -1 for no hardware.
        return new BtHwSupport(hardware);
    }
}
