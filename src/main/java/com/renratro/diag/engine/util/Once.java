/*
 * Wraps a Runnable so that only the first run call, from any thread, executes it.
 */
package com.renratro.diag.engine.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class Once implements Runnable {
    private final AtomicBoolean isDone = new AtomicBoolean();
    private final Runnable task;
    
    private Once(Runnable task) { this.task = task; }

    @Override
    public void run() {
        // The flag is set before running, so a task that throws is never retried.
        if (isDone.compareAndSet(false, true)) {
            task.run();
        }
    }
    
    public static Once fromRunnable(Runnable runnable) {
        return new Once(runnable);
    }
}
