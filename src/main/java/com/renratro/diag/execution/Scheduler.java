package com.renratro.diag.execution;

/**
 * Runs tasks, now or after a delay; a never interval means the delayed task never runs.
 */
public interface Scheduler {
    /**
     * Runs the task without any delay.
     */
    void schedule(Runnable runnable);

    void schedule(Runnable runnable, Interval delay);
}
