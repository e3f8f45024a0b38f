package com.renratro.diag.diagnostics;

import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;

/**
 * A diagnostic that does nothing until the action returned by start runs with a scheduler; the
 * result is delivered on that scheduler. stop ends it early.
 */
public interface InterruptibleDiagnostic {
    Action1<Scheduler> start(Action1<DiagResult> completionHandler);

    /**
     * BtHwSupport also calls stop itself after delivering its result, so stop may run twice.
     */
    void stop();
}
