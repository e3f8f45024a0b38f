/*
 * Strategy that reports a fixed result without running any diagnostic.
 */
package com.renratro.diag.execution;

import com.renratro.diag.engine.contracts.DiagnosticExecutionStrategy;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;

class HardcodedStrategy implements DiagnosticExecutionStrategy {

    private final DiagResult result;

    HardcodedStrategy(DiagResult result) {
        this.result = result;
    }

    @Override
    public Action1<Scheduler> run(Action1<DiagResult> resultCallback) {
        return scheduler -> {
            // The scheduler is ignored and the callback fires synchronously, once per execution of
            // the returned action.
            resultCallback.execute(result);
        };
    }

    /**
     * Nothing is started, so there is nothing to stop.
     */
    @Override
    public void shutDown() {

    }

}
