package com.renratro.diag.execution;

import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;

/**
 * Lets the host interrupt an autonomous diagnostic, or decide its result on completion or timeout.
 */
public interface AutonomousStrategyDelegate {
    void didStart(String test, Action1<DiagResult> interruptHandler);

    /**
     * proposed is the engine's result; the delegate passes the one to keep to decision.
     */
    void didComplete(String test, DiagResult proposed, Action1<DiagResult> decision);

    void didTimeout(String test, Action1<DiagResult> decision);
}
