/*
 * Scan ends used by ScannerDiagnostic. Unlike Outcome, every hook has an empty default, and each
 * subclass overrides only its own case. Settled passes its result to the callback, and Timeout
 * runs its runnable. Interrupted overrides nothing.
 */
package com.renratro.diag.execution;

import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;

abstract class ScannerOutcome {

    static ScannerOutcome settled(DiagResult result) {
        return new Settled(result);
    }

    static ScannerOutcome timeout() {
        return new Timeout();
    }

    static ScannerOutcome interrupted() {
        return new Interrupted();
    }

    private static class Timeout extends ScannerOutcome {
        @Override
        void ifTimeout(Runnable r) {
            r.run();
        }
    }

    private static class Interrupted extends ScannerOutcome {
        Interrupted() {
        }
    }

    private static class Settled extends ScannerOutcome {

        final DiagResult result;

        Settled(DiagResult result) {
            this.result = result;
        }

        @Override
        void ifSettled(Action1<DiagResult> r) {
            r.execute(result);
        }
    }

    /**
     * Takes no callback, so nothing is ever notified for an interrupted scan, whichever subclass
     * it is called on.
     */
    void ifInterrupted() {}

    void ifSettled(Action1<DiagResult> r) {}

    void ifTimeout(Runnable r) {}

}
