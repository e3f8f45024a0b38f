/*
 * Checks only whether NFC hardware exists. The action returned by start reports -1 through the
 * scheduler when the hardware is absent and 1 otherwise, without powering or reading the hardware.
 */
package com.renratro.diag.diagnostics.nfc;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.hardware.nfc.NfcHardware;

public class NfcHwSupport implements InterruptibleDiagnostic {
    private final NfcHardware hardware;

    NfcHwSupport(NfcHardware hardware) {
        this.hardware = hardware;
    }

    @Override
    public Action1<Scheduler> start(Action1<DiagResult> completionHandler) {
        return scheduler -> {
            if (!hardware.exists()) {
                sendResult(scheduler, completionHandler, -1);
                return;
            }

            sendResult(scheduler, completionHandler, 1);
        };
    }

    /**
     * Left empty because start opens no listener or hardware session that would need closing.
     */
    @Override
    public void stop() {
    }

    private void sendResult(Scheduler scheduler, Action1<DiagResult> completionHandler, int result) {
        scheduler.schedule(() -> completionHandler.execute(new DiagResult(result)));
    }
}
