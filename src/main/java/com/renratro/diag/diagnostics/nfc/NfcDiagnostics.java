/*
 * Factory that exposes the package-private NfcHwSupport constructor as an InterruptibleDiagnostic
 * for the given NFC hardware.
 */
package com.renratro.diag.diagnostics.nfc;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.hardware.nfc.NfcHardware;

public interface NfcDiagnostics {

    static InterruptibleDiagnostic hardwareSupportDiagnostic(NfcHardware hardware) {
        return new NfcHwSupport(hardware);
    }
}
