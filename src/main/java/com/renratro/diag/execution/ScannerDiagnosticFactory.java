/*
 * Builds scanner diagnostics. isAlive passes as soon as the scanner reports any non-null value
 * before the timeout.
 */
package com.renratro.diag.execution;

import com.renratro.diag.deviceinfo.DeviceScanner;

public class ScannerDiagnosticFactory<Value> {

    public ScannerDiagnostic<Value> isAlive(DeviceScanner<Value> deviceScanner, Interval timeout) {
        return new ScannerDiagnostic<>(deviceScanner, value -> value != null, timeout);
    }

}
