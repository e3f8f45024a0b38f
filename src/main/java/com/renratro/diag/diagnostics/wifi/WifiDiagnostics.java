/*
 * Factory for the two Wi-Fi diagnostics: a check that power can be switched on, and a check that
 * power can be cycled off and back on.
 */
package com.renratro.diag.diagnostics.wifi;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.hardware.wifi.WifiHardware;

public interface WifiDiagnostics {

    static InterruptibleDiagnostic hardwareSupportDiagnostic(WifiHardware hardware) {
        return new WifiHwSupport(hardware);
    }

    static InterruptibleDiagnostic chipsetOperationDiagnostic(WifiHardware hardware) {
        return new WifiChipsetOp(hardware);
    }

}
