/*
 * Checks that the Wi-Fi chip can switch power away from its current state and back again. It reads
 * the starting power state and builds a two-step target pattern that leaves that state and then
 * returns to it. Each ON or OFF event is recorded, and power is toggled again until the recorded
 * states equal the target; that match reports 1. An ERROR event reports 0 and absent hardware
 * reports -1. Reporting is scheduled on the caller's scheduler and is followed by unregistering
 * power events.
 */
package com.renratro.diag.diagnostics.wifi;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.telephony.Sequence;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.hardware.wifi.WifiHardware;

public class WifiChipsetOp implements InterruptibleDiagnostic {

    private final WifiHardware hardware;

    WifiChipsetOp(WifiHardware hardware) {
        this.hardware = hardware;
    }

    public Action1<Scheduler> start(Action1<DiagResult> completionHandler) {
        return diagnosticScheduler -> {
            if (!hardware.exists()) {
                sendResult(diagnosticScheduler, completionHandler, -1);
                return;
            }
            setupMonitor(diagnosticScheduler, completionHandler);
        };
    }

    public void stop() {
        hardware.stopPowerEvents();
    }

    /**
     * A radio that starts on expects OFF then ON, and one that starts off expects ON then OFF, so
     * the test ends in the starting state.
     */
    private Sequence<WifiHardware.WifiState> targetPattern(boolean initialState) {
        if (initialState) {
            return new Sequence<>(WifiHardware.WifiState.OFF, WifiHardware.WifiState.ON);
        } else {
            return new Sequence<>(WifiHardware.WifiState.ON, WifiHardware.WifiState.OFF);
        }
    }

    private void setupMonitor(Scheduler diagnosticScheduler, final Action1<DiagResult> completionHandler) {
        final Sequence<WifiHardware.WifiState> target = targetPattern(hardware.isPoweredOn());
        // Created with the target's size so that it is compared against the target after every
        // event.
        final Sequence.Fifo<WifiHardware.WifiState> observed = new Sequence.Fifo<>(target.size());

        // This method never toggles power itself, so progress depends on power events arriving.
        // Each ON or OFF event that does not complete the pattern toggles power, which should
        // bring the next event.
        hardware.startPowerEvents(state -> {
            switch (state) {
                case ON:
                case OFF:
                    observed.add(state);

                    if (observed.equals(target)) {
                        sendResult(diagnosticScheduler, completionHandler, 1);
                    } else {
                        // Toggles again so the radio moves toward the next state of the pattern.
                        hardware.togglePower();
                    }
                    break;
                case ERROR:
                    // An error at any step ends the test with 0 and leaves the radio in whatever
                    // state it reached.
                    sendResult(diagnosticScheduler, completionHandler, 0);
                    break;
            }
        });
    }

    /**
     * The handler runs first, and the power-event listener is removed afterwards.
     */
    private void sendResult(Scheduler diagnosticScheduler, Action1<DiagResult> completionHandler, int result) {
        diagnosticScheduler.schedule(() -> {
            completionHandler.execute(new DiagResult(result));
            stop();
        });
    }
}
