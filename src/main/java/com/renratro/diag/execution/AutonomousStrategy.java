package com.renratro.diag.execution;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.contracts.DiagnosticExecutionStrategy;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.OnceAction1;

/**
 * The event handler is started as soon as the test kicks off, i.e. it will not wait for a handoff.
 */
class AutonomousStrategy implements DiagnosticExecutionStrategy {

    private final String test;
    private final InterruptibleDiagnostic diagnostic;
    private final Interval timeout;

    private final AutonomousStrategyDelegate delegate;

    AutonomousStrategy(String test, InterruptibleDiagnostic diagnostic, Interval timeout) {
        this(test, diagnostic, timeout, null);
    }

    AutonomousStrategy(String test, InterruptibleDiagnostic diagnostic,
                       Interval timeout, AutonomousStrategyDelegate delegate) {
        this.test = test;
        this.diagnostic = diagnostic;
        this.timeout = timeout;
        this.delegate = delegate;
    }

    //<editor-fold desc="Lifecycle">

    @Override
    public Action1<Scheduler> run(Action1<DiagResult> resultCallback) {
        return scheduler -> {
            // oneShotNotifier will be used to notify the user about what's going on with this test
            // the first thing it should do is to call shutdown on the diagnostic
            OnceAction1<Outcome> oneShotNotifier = OnceAction1.from(outcome -> {
                // When the outcome is received, we want to shut down the diagnostic
                shutDown();

                // Strategy:
                // We either forward what we get from the Diagnostic, or apply some delegate methods.
                // As soon as the outcomes have been applied, it's no longer relevant to us.
                outcome.ifInterrupted(resultCallback);
                // A settled result may still be replaced by the delegate; an interruption is
                // forwarded directly because it already came from the delegate.
                outcome.ifSettled(result -> notifyCompletion(result, scheduler, resultCallback));
                outcome.ifTimeout(() -> notifyTimeout(scheduler, resultCallback));
            });

            // handler that lets the delegate interrupt the diagnostic with a result of its own
            Action1<DiagResult> interrupter = (Action1<DiagResult>) result -> scheduler.schedule(() -> {
                // A delegate may not interrupt with result code 4; that throws inside the
                // scheduled task instead of reaching the notifier.
                if (result.getDiagResult() == 4) {
                    throw new IllegalStateException("Cannot retry a test that is being executed");
                }
                oneShotNotifier.run(Outcome.interrupted(result));
            });

            // Only the callback is built here; the diagnostic starts at the end of the block,
            // after the timeout and the delegate start are already scheduled.
            Action1<Scheduler> startDiagnostic = this.diagnostic.start(result -> oneShotNotifier.run(Outcome.settled(result)));

            // Register timeout with the scheduler
            scheduler.schedule(() -> oneShotNotifier.run(Outcome.timeout()), timeout);

            // didStart is posted to the scheduler, not called inline, so it runs after the
            // diagnostic has been started below.
            notifyStart(scheduler, interrupter);

            // Finally, start the diagnostic
            startDiagnostic.execute(scheduler);
        };
    }

    //</editor-fold>

    //<editor-fold desc="Delegate notifiers">

    private void notifyStart(Scheduler scheduler, Action1<DiagResult> interruptionHandler) {
        if (delegate != null) {
            // Give the delegate a way to interrupt the diagnostic
            // Make sure this is scheduled
            scheduler.schedule(() -> delegate.didStart(test, interruptionHandler));
        }
    }

    /**
     * Wrapping resultCallback in OnceAction1 lets the delegate report once; further calls are
     * ignored.
     */
    private void notifyCompletion(DiagResult result, Scheduler scheduler, Action1<DiagResult> resultCallback) {
        if (delegate != null) {
            // Give the delegate a way to replace the result. Note that we are not
            // passing along a way to interrupt the diagnostic.
            scheduler.schedule(() -> delegate.didComplete(test, result, OnceAction1.from(resultCallback)::run));
        } else {
            // without a delegate the result is forwarded directly
            resultCallback.execute(result);
        }
    }

    /**
     * Without a delegate a timeout is reported as DiagResult(0); with one, the delegate chooses
     * the result.
     */
    private void notifyTimeout(Scheduler scheduler, Action1<DiagResult> resultCallback) {
        if (delegate != null) {
            // Give the delegate a way to replace the result. Note that we are not
            // passing along a way to interrupt the diagnostic.
            // let the delegate adjust the result on timeout
            scheduler.schedule(() -> delegate.didTimeout(test, OnceAction1.from(resultCallback)::run));
        } else {
            // without a delegate the timeout result is reported directly
            resultCallback.execute(new DiagResult(0));
        }
    }

    //</editor-fold>

    //<editor-fold desc="No retention policies">

    @Override
    public void shutDown() {
        // Called from the notifier before any result is forwarded, so the diagnostic is stopped
        // whether it settled, timed out or was interrupted.
        diagnostic.stop();
    }

    //</editor-fold>

}
