package com.renratro.diag.execution;

import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;

/**
 * Supplies the result of a test run outside the engine.
 */
public interface HandoffStrategyDelegate {
    /**
     * Names the test the host runs; its outcome comes back through result.
     */
    void handoff(String test, Action1<DiagResult> result);
}
