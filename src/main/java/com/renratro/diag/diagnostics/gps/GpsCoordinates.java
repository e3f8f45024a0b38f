/*
 * Runs a GPS check as an action that starts only once a scheduler is supplied. It reports -1 when
 * the hardware is absent, 0 when it is powered off or a location event fails, and 1 on a
 * successful location event. Each result reaches the completion handler through the scheduler, and
 * the same scheduled task then stops location events.
 */
package com.renratro.diag.diagnostics.gps;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.hardware.gps.GpsHardware;

public class GpsCoordinates implements InterruptibleDiagnostic {

    private final GpsHardware hardware;

    GpsCoordinates(GpsHardware hardware) {
        this.hardware = hardware;
    }

    @Override
    public Action1<Scheduler> start(Action1<DiagResult> completionHandler) {
        // The checks run in order, so missing hardware yields -1 before power state is looked at.
        return scheduler -> {
            if (!hardware.exists()) {
                sendResult(scheduler, completionHandler, -1);
                return;
            }
            if (!hardware.isPoweredOn()) {
                sendResult(scheduler, completionHandler, 0);
                return;
            }
            // Both branches are attached to every event result, and either one ends the run
            // through sendResult, which also stops location events.
            hardware.startLocationEvents(locationEventResult -> {
                locationEventResult.onSuccess(loc -> {
                    sendResult(scheduler, completionHandler, 1);
                });
                locationEventResult.onFailure(e -> {
                    sendResult(scheduler, completionHandler, 0);
                });
            });
        };
    }

    @Override
    public void stop() {
        hardware.stopLocationEvents();
    }

    private void sendResult(Scheduler scheduler, Action1<DiagResult> completionHandler, int result) {
        scheduler.schedule(() -> {
            completionHandler.execute(new DiagResult(result));
            stop();
        });
    }
}
