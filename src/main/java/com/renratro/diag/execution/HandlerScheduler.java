/*
 * Runs scheduled work on an Android Handler: immediate work is posted to the handler's queue, and
 * delayed work is posted after the interval's milliseconds.
 */
package com.renratro.diag.execution;

import android.os.Handler;
import android.os.Looper;

class HandlerScheduler implements Scheduler {

    /**
     * Shared instance bound to the main looper, so every task it posts runs on the main thread.
     */
    final static Scheduler mainScheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));

    private final Handler handler;

    private HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void schedule(Runnable runnable) {
        this.handler.post(runnable);
    }

    @Override
    public void schedule(Runnable runnable, Interval timeout) {
        // A never interval posts nothing, so the runnable is silently dropped.
        if (!timeout.isNever()) {
            this.handler.postDelayed(runnable, timeout.milliseconds());
        }
    }

}
