package com.renratro.diag.execution;

import com.renratro.diag.engine.contracts.DiagnosticExecutionStrategy;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.OnceAction1;

/**
 * Runs no diagnostic of its own; the delegate supplies the result for the test.
 */
class HandoffStrategy implements DiagnosticExecutionStrategy {

    private final String test;
    private final HandoffStrategyDelegate delegate;

    HandoffStrategy(String test, HandoffStrategyDelegate delegate) {
        this.test = test;
        this.delegate = delegate;
    }

    @Override
    public Action1<Scheduler> run(Action1<DiagResult> resultCallback) {
        return scheduler -> {
            // Posting defers the handoff until after run's returned action has finished.
            scheduler.schedule(() -> {
                // The delegate decides the result; the callback fires at most once.
                delegate.handoff(test, OnceAction1.from(resultCallback)::run);
            });
        };
    }

    /**
     * Holds no state besides its constructor arguments.
     */
    @Override
    public void shutDown() {
        // there's nothing to stop because there is no local state
    }

}
