/*
 * Contract for running diagnostics: run takes a result callback and returns an action that takes a
 * Scheduler.
 */
package com.renratro.diag.engine.contracts;

import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;

public interface DiagnosticExecutionStrategy {

    Action1<Scheduler> run(Action1<DiagResult> diagCallback);

    void shutDown();
}
