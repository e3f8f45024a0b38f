/*
 * Exposes the storage write-and-read-back diagnostic as an InterruptibleDiagnostic while keeping
 * WriteReadSupport package-private.
 */
package com.renratro.diag.diagnostics.storage;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.hardware.storage.WriteReadHardware;

public interface WriteReadDiagnostics {

    static InterruptibleDiagnostic writeReadDiagnostic(WriteReadHardware hardware) {
        return new WriteReadSupport(hardware);
    }
}
