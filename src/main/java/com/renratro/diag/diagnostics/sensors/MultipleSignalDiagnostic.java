/*
 * Counts readings from a sensor and passes once a set number of them has arrived. It reports -1
 * straight away when the hardware is absent. start returns an action that the caller runs with a
 * scheduler. The result is delivered through that scheduler and is followed by stopping the
 * hardware.
 */
package com.renratro.diag.diagnostics.sensors;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.hardware.sensors.SensorHardware;

class MultipleSignalDiagnostic<A> implements InterruptibleDiagnostic {
    private final SensorHardware<A> hardware;
    private final int signalsToObserve;

    /**
     * Incremented by each reading; it is not touched by start.
     */
    private int signalsObserved;

    MultipleSignalDiagnostic(SensorHardware<A> hardware, int numberOfSignals) {
        this.hardware = hardware;
        // A count of zero or less is raised to 1, so sendsSignals(hw, 0) passes on the first
        // reading.
        signalsToObserve = numberOfSignals > 0 ? numberOfSignals : 1;
        signalsObserved = 0;
    }

    public Action1<Scheduler> start(Action1<DiagResult> completionHandler) {
        return diagnosticScheduler -> {
            if (!hardware.exists()) {
                sendResult(diagnosticScheduler, completionHandler, -1);
                return;
            }

            hardware.start(signal -> {
                signalsObserved++;

                // Equality rather than >= means only the reading that makes the count reach the
                // target reports. With a target of 3, the third reading sends the result and a
                // fourth sends nothing.
                if (signalsToObserve == signalsObserved) {
                    // The hardware is stopped here and again after the handler runs in sendResult.
                    stop();
                    sendResult(diagnosticScheduler, completionHandler, 1);
                }
            });
        };
    }

    public void stop() {
        hardware.stop();
    }

    private void sendResult(Scheduler diagnosticScheduler, Action1<DiagResult> completionHandler, int result) {
        diagnosticScheduler.schedule(() -> {
            completionHandler.execute(new DiagResult(result));
            stop();
        });
    }
}
