/*
 * Runs a list of named tests one after another. startTests notifies the manager delegate and
 * resets the index, and runNextTest then walks the list. Each test asks the InteractionDelegate
 * for a strategy on the main scheduler, and the action that strategy returns is executed with the
 * diagnostic scheduler. When the strategy reports a result, it is shut down and the result is
 * reported; the engine then repeats the test for result code 4 or moves on. Manager notifications
 * are scheduled on the diagnostic scheduler and are skipped while no delegate is reachable.
 */
package com.renratro.diag.engine;

import com.renratro.diag.engine.contracts.DiagnosticExecutionStrategy;
import com.renratro.diag.engine.contracts.DiagnosticsManagerDelegate;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.OnceAction1;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.execution.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class DiagEngine {
    /**
     * Weakly held so the engine does not keep the manager alive; it is null until setDelegate and
     * again after forceStop.
     */
    private WeakReference<DiagnosticsManagerDelegate> delegate = null;
    /**
     * The strategy most recently run, kept so forceStop can shut it down; finishing a test does
     * not clear it.
     */
    private DiagnosticExecutionStrategy currentStrategy = null;
    public interface InteractionDelegate {
        void getStrategy(DiagEngine diagEngine, String currentTest, Action1<DiagnosticExecutionStrategy> strategyAction1);
    }

    /**
     * A copy of the caller's list. forceStop empties it, so the next advance ends the run.
     */
    private final List<String> sDiagTests = new ArrayList<>();
    private final Scheduler mainScheduler = Schedulers.MAIN();
    private final WeakReference<InteractionDelegate> interactionDelegate;
    /**
     * Index of the running test; startTests sets it to -1 so the pre-increment in runNextTest
     * lands on 0.
     */
    private int currentIndex;

    public DiagEngine(List<String> tests, InteractionDelegate iDelegate, DiagConfig config) {
        sDiagTests.addAll(tests);

        interactionDelegate = new WeakReference<>(iDelegate);
    }

    public void setDelegate(DiagnosticsManagerDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void startTests(Scheduler diagnosticScheduler) {
        notifyAllDiagTestsToStart(diagnosticScheduler);

        currentIndex = -1;
        runNextTest(diagnosticScheduler);
    }

    private void runNextTest(Scheduler diagnosticScheduler) {
        ++currentIndex;
        // An empty list goes straight to the all-complete notification. After forceStop the size
        // is 0, so any index fails this check and the run ends.
        if (currentIndex < sDiagTests.size()) {
            runTest(diagnosticScheduler, sDiagTests.get(currentIndex));
        } else {
            notifyAllDiagTestsComplete(diagnosticScheduler);
        }
    }

    private void runTest(Scheduler diagnosticScheduler, String test) {
        notifyDiagTestStarting(diagnosticScheduler, test);

        // Both the strategy request and the run are posted to the main scheduler. Only the action
        // returned by strategy.run is executed with the diagnostic scheduler.
        mainScheduler.schedule(() -> getStrategy(
                test,
                strategy -> mainScheduler.schedule(
                        () -> runTest(diagnosticScheduler, test, strategy)
                )
        ));
    }

    private void runTest(Scheduler diagnosticScheduler, String test, DiagnosticExecutionStrategy strategy) {
        if (strategy == null) {
            // Thrown on the main scheduler, so the whole sequence halts at this test.
            throw new IllegalStateException("Invalid null strategy for test: " + test);
        }

        currentStrategy = strategy;
        // The completion shuts the strategy down before reporting, then either reruns or advances;
        // currentIndex is unchanged for a rerun.
        strategy.run(OnceAction1.<DiagResult>from(result -> {
            strategy .shutDown();
            notifyDiagTestComplete(diagnosticScheduler, test, result);
            // result code 4 runs the same test again
            if (result.getDiagResult() == 4) {
                // A rerun repeats the starting notification and requests a fresh strategy from the
                // interaction delegate.
                runTest(diagnosticScheduler, test);
            } else {
                runNextTest(diagnosticScheduler);
            }
        })::run).execute(diagnosticScheduler);
    }

    private void getStrategy(String test, Action1<DiagnosticExecutionStrategy> strategyDecision) {
        InteractionDelegate delegate = interactionDelegate.get();
        // The interaction delegate is weakly held, so a collected delegate fails here as if it had
        // never been set.
        if (delegate == null) {
            throw new IllegalStateException("Must set an interaction delegate before running tests.");
        }

        delegate.getStrategy(this, test, OnceAction1.from(strategyDecision)::run);
    }

    public void forceStop() {
        // Copied to a local so the null check and the shutDown call use the same strategy.
        DiagnosticExecutionStrategy strategy = currentStrategy;
        if (strategy != null) {
            strategy.shutDown();
        }
        sDiagTests.clear();
        // Dropping the delegate silences later notifications, including the all-complete one that
        // a pending completion would trigger.
        delegate = null;
    }

    private void notifyAllDiagTestsToStart(Scheduler diagnosticScheduler) {
        // Both checks are needed: the reference is null before setDelegate or after forceStop, and
        // its referent may have been collected.
        DiagnosticsManagerDelegate delegate = this.delegate != null ? this.delegate.get() : null;

        if (delegate != null) {
            diagnosticScheduler.schedule(delegate::onAllDiagTestsToStart);
        }
    }

    private void notifyDiagTestStarting(Scheduler diagnosticScheduler, String test) {
        DiagnosticsManagerDelegate delegate = this.delegate != null ? this.delegate.get() : null;

        if (delegate != null) {
            diagnosticScheduler.schedule(() -> delegate.onDiagTestStarting(test));
        }
    }

    private void notifyDiagTestComplete(Scheduler diagnosticScheduler, String test, DiagResult result) {
        DiagnosticsManagerDelegate delegate = this.delegate != null ? this.delegate.get() : null;

        if (delegate != null) {
            diagnosticScheduler.schedule(() -> delegate.onDiagTestComplete(test, result.getDiagResult(), result.getDiagData()));
        }
    }

    private void notifyAllDiagTestsComplete(Scheduler diagnosticScheduler) {
        DiagnosticsManagerDelegate delegate = this.delegate != null ? this.delegate.get() : null;
        if (delegate != null) {
            diagnosticScheduler.schedule(delegate::onAllDiagTestsComplete);
        }
    }
}
