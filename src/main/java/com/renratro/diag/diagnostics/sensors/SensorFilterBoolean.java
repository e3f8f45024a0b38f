/*
 * Keeps the sensor running until one reading satisfies a predicate, then stops it and reports 1.
 * Absent hardware reports -1. No reading can produce a failure result, so a predicate that never
 * matches leaves the diagnostic running until stop is called.
 */
package com.renratro.diag.diagnostics.sensors;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Function;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.hardware.sensors.SensorHardware;

class SensorFilterBoolean<A> implements InterruptibleDiagnostic {

    private final SensorHardware<A> hardware;
    /**
     * Returns a Boolean that is unboxed at the check, so a null return throws NullPointerException
     * inside the sensor callback.
     */
    private final Function<A, Boolean> filter;

    SensorFilterBoolean(SensorHardware<A> hardware, Function<A, Boolean> filter) {
        this.hardware = hardware;
        this.filter = filter;
    }

    public Action1<Scheduler> start(Action1<DiagResult> completionHandler) {
        return diagnosticScheduler -> {
            if (!hardware.exists()) {
                sendResult(diagnosticScheduler, completionHandler, -1);
                return;
            }

            hardware.start(data -> {
                if (filter.apply(data)) {
                    // Stops the sensor before the result is scheduled, so no further readings are
                    // requested while the handler is pending.
                    stop();
                    sendResult(diagnosticScheduler, completionHandler, 1);
                }
            });
        };
    }

    public void stop() {
        hardware.stop();
    }

    /**
     * Runs the handler through the scheduler rather than inside the sensor callback, then stops
     * the hardware a second time.
     */
    private void sendResult(Scheduler diagnosticScheduler, Action1<DiagResult> completionHandler, int result) {
        diagnosticScheduler.schedule(() -> {
            completionHandler.execute(new DiagResult(result));
            stop();
        });
    }
}
