/*
 * Checks that the Wi-Fi hardware can be powered on. A radio that is already on passes at once
 * without being touched. Otherwise the diagnostic listens for power events, toggles power, and
 * reports 1 on the ON event after switching the radio back off. ERROR reports 0 and absent
 * hardware reports -1.
 */
package com.renratro.diag.diagnostics.wifi;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.hardware.wifi.WifiHardware;

public class WifiHwSupport implements InterruptibleDiagnostic {

    private final WifiHardware hardware;

    WifiHwSupport(WifiHardware hardware) {
        this.hardware = hardware;
    }

    public Action1<Scheduler> start(Action1<DiagResult> completionHandler) {
        return diagnosticScheduler -> {
            if (!hardware.exists()) {
                sendResult(diagnosticScheduler, completionHandler, -1);
                return;
            }

            // An already-on radio counts as proof of support and is left as it is.
            if (hardware.isPoweredOn()) {
                sendResult(diagnosticScheduler, completionHandler, 1);
                return;
            }

            // The listener is registered before the toggle, so the ON event caused by that toggle
            // is not missed.
            setupMonitor(diagnosticScheduler, completionHandler);

            hardware.togglePower();
        };
    }

    public void stop() {
        hardware.stopPowerEvents();
    }

    private void setupMonitor(Scheduler diagnosticScheduler, final Action1<DiagResult> completionHandler) {
        hardware.startPowerEvents(state -> {
            switch (state) {
                case ON:
                    // Toggles back so the radio returns to the off state it had before the test.
                    hardware.togglePower();
                    sendResult(diagnosticScheduler, completionHandler, 1);
                    break;
                case ERROR:
                    sendResult(diagnosticScheduler, completionHandler, 0);
                    break;
            }
        });
    }

    /**
     * The handler runs through the scheduler first, and power events are unregistered afterwards.
     */
    private void sendResult(Scheduler diagnosticScheduler, Action1<DiagResult> completionHandler, int result) {
        diagnosticScheduler.schedule(() -> {
            completionHandler.execute(new DiagResult(result));
            stop();
        });
    }
}
