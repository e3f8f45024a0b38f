/*
 * Public entry point to the shared scheduler that posts onto the Android main looper.
 */
package com.renratro.diag.execution;

public interface Schedulers {

    static Scheduler MAIN() {
        return HandlerScheduler.mainScheduler;
    }
}
