/*
 * Single-use wrapper around an Action1: only the first run call executes the action, with its
 * argument.
 */
package com.renratro.diag.engine.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnceAction1<A> {
    private final AtomicBoolean isDone = new AtomicBoolean();
    private final Action1<A> task;
    
    private OnceAction1(Action1<A> task) { this.task = task; }
    
    public void run(A a) {
        // Later calls, and their arguments, are ignored.
        if (isDone.compareAndSet(false, true)) {
            task.execute(a);
        }
    }
    
    public static <A> OnceAction1<A> from(Action1<A> action) {
        return new OnceAction1<A>(action);
    }
}
