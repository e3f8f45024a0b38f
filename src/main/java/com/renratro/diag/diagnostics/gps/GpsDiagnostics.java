/*
 * Factory that exposes the package-private GpsCoordinates constructor as an
 * InterruptibleDiagnostic for the given GPS hardware.
 */
package com.renratro.diag.diagnostics.gps;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.hardware.gps.GpsHardware;

public interface GpsDiagnostics {

    static InterruptibleDiagnostic coordinatesDiagnostic(GpsHardware hardware) {
        return new GpsCoordinates(hardware);
    }
}
