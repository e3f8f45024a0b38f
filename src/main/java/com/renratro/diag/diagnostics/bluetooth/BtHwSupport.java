/*
 * Checks Bluetooth by reading the adapter's state and, when it is off, switching it on and waiting
 * for the power event that follows. Nothing runs until the returned action runs with a scheduler.
 * Each outcome goes through sendResult, which posts the completion on that scheduler and then
 * stops the power events.
 */
package com.renratro.diag.diagnostics.bluetooth;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.hardware.bluetooth.BtHardware;

/**
 * Result is 1 if Bluetooth is already on or turns on after a toggle, 0 on an error event, and -1
 * when there is no hardware.
 */
class BtHwSupport implements InterruptibleDiagnostic {

    private final BtHardware hardware;

    BtHwSupport(BtHardware hardware) {
        this.hardware = hardware;
    }

    @Override
    public Action1<Scheduler> start(Action1<DiagResult> completionHandler) {
        return scheduler -> {
            // Missing hardware answers -1 at once, without registering a listener or toggling.
            if (!hardware.exists()) {
                sendResult(scheduler, completionHandler, -1);
                return;
            }
            if (hardware.isPoweredOn()) {
                sendResult(scheduler, completionHandler, 1);
                return;
            }
            // The listener is registered before togglePower so the event the toggle triggers
            // cannot arrive unheard; states other than ON and ERROR are ignored and the listener
            // keeps waiting.
            hardware.startPowerEvents(state -> {
                if (state == BtHardware.BtState.ON) {
                    // Toggles again to restore the original off state.
                    hardware.togglePower();
                    sendResult(scheduler, completionHandler, 1);
                } else if (state == BtHardware.BtState.ERROR) {
                    sendResult(scheduler, completionHandler, 0);
                }
            });
            hardware.togglePower();
        };
    }

    @Override
    public void stop() {
        hardware.stopPowerEvents();
    }

    private void sendResult(Scheduler scheduler, Action1<DiagResult> completionHandler, int result) {
        scheduler.schedule(() -> {
            completionHandler.execute(new DiagResult(result));
            // Runs on the scheduler after the completion handler, ending the power events that
            // were started for this run.
            stop();
        });
    }
}
