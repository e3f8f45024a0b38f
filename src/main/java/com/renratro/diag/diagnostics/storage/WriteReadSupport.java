/*
 * Writes a fixed string through the storage hardware and checks that reading it back gives the
 * same text. A match reports 1, while a mismatch or an empty read reports 0. Absent hardware
 * reports -1. The result is sent through the caller's scheduler and is followed by stopping the
 * hardware.
 */
package com.renratro.diag.diagnostics.storage;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.hardware.storage.WriteReadHardware;

class WriteReadSupport implements InterruptibleDiagnostic {
    private final WriteReadHardware hardware;
    /**
     * The text that is written and later compared against what was read back.
     */
    private final String fileContents = "Storage Diagnosis!";

    WriteReadSupport(WriteReadHardware hardware) {
        this.hardware = hardware;
    }

    @Override
    public Action1<Scheduler> start(Action1<DiagResult> completionHandler) {
        return diagnosticScheduler -> {
            if(!hardware.exists()) {
                sendResult(diagnosticScheduler, completionHandler,  -1);
                return;
            }
            // A read of "Storage Diagnosis!" maps to true and then to 1. Any other text maps to 0,
            // and an empty read result falls back to 0 through getOrDefault.
            hardware.start(fileContents , readResult -> sendResult(diagnosticScheduler, completionHandler,
                    readResult
                    .map(data -> data.equals(fileContents))
                    .map(result -> result ? 1 : 0)
                    .getOrDefault(0)
            ));
        };
    }

    @Override
    public void stop() {
        hardware.stop();
    }

    private void sendResult(Scheduler diagnosticScheduler, Action1<DiagResult> completionHandler, int result) {
        diagnosticScheduler.schedule(() -> {
            completionHandler.execute(new DiagResult(result));
            // Calls hardware.stop directly, which has the same effect as stop().
            hardware.stop();
        });
    }
}
