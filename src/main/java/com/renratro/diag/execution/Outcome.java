/*
 * One of three ends of an autonomous run: settled with the diagnostic's result, interrupted with a
 * result supplied from outside, or timed out with no result. The caller invokes all three
 * if-methods in a row. Each subclass runs only the callback for its own case, so exactly one
 * branch fires per outcome.
 */
package com.renratro.diag.execution;

import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;

abstract class Outcome {

    static Outcome settled(DiagResult result) {
        return new Settled(result);
    }

    static Outcome timeout() {
        return new Timeout();
    }

    static Outcome interrupted(DiagResult result) {
        return new Outcome.Interrupted(result);
    }

    /**
     * Carries no result, so only the runnable form applies.
     */
    private static class Timeout extends Outcome {
        @Override
        void ifTimeout(Runnable r) {
            r.run();
        }

        @Override
        void ifInterrupted(Action1<DiagResult> r) {
            //No result has returned
        }

        @Override
        void ifSettled(Action1<DiagResult> r) {
            //No result has returned
        }
    }

    /**
     * Holds the result that replaces whatever the diagnostic would have produced.
     */
    private static class Interrupted extends Outcome {
        final DiagResult result;

        Interrupted(DiagResult result) {
            this.result = result;
        }

        @Override
        void ifInterrupted(Action1<DiagResult> r) {
            r.execute(result);
        }

        @Override
        void ifTimeout(Runnable r) {
        }

        @Override
        void ifSettled(Action1<DiagResult> r) {
        }
    }

    /**
     * Holds the result the diagnostic itself reported.
     */
    private static class Settled extends Outcome {

        final DiagResult result;

        Settled(DiagResult result) {
            this.result = result;
        }

        @Override
        void ifTimeout(Runnable r) {
        }

        @Override
        void ifInterrupted(Action1<DiagResult> r) {
        }

        @Override
        void ifSettled(Action1<DiagResult> r) {
            r.execute(result);
        }
    }

    /**
     * All three hooks are abstract, so every subclass must state which cases it ignores.
     */
    abstract void ifInterrupted(Action1<DiagResult> r);

    abstract void ifSettled(Action1<DiagResult> r);

    abstract void ifTimeout(Runnable r);

}
