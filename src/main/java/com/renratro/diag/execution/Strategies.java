/*
 * Factory methods choosing how a test's result is produced. A diagnostic can run autonomously with
 * a timeout, be handed off to a delegate, or be replaced by a fixed result.
 */
package com.renratro.diag.execution;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.contracts.DiagnosticExecutionStrategy;
import com.renratro.diag.engine.result.DiagResult;

public interface Strategies {

    /**
     * Without a delegate the diagnostic's own result is forwarded directly, and a timeout is
     * reported as DiagResult(0).
     */
    static DiagnosticExecutionStrategy autonomouslyExecute(
            String test,
            InterruptibleDiagnostic diagnostic,
            Interval timeout
    ) {
        return new AutonomousStrategy(test, diagnostic, timeout);
    }

    /**
     * The delegate is told when the test starts and can interrupt it, replace a completed result,
     * or replace the timeout result.
     */
    static DiagnosticExecutionStrategy autonomouslyExecute(
            String test,
            InterruptibleDiagnostic diagnostic,
            Interval timeout,
            AutonomousStrategyDelegate delegate
    ) {
        return new AutonomousStrategy(test, diagnostic, timeout, delegate);
    }

    /**
     * The delegate alone decides the result, and its callback fires at most once.
     */
    static DiagnosticExecutionStrategy handoffExecutionOf(
            String test,
            HandoffStrategyDelegate delegate
    ) {
        return new HandoffStrategy(test, delegate);
    }

    static DiagnosticExecutionStrategy hardcodedResult(
            DiagResult result
    ) {
        return new HardcodedStrategy(result);
    }

}
