/*
 * Switches a Torch on for an interval and then off by a delayed Handler post, which also hands the
 * caller's callback to the scheduler. onCompletion names the runnable currently posted, or
 * DO_NOTHING when none is, so both on and off can cancel it.
 */
package com.renratro.diag.hardware.flash;

import android.os.Handler;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Interval;
import com.renratro.diag.execution.Scheduler;

class AndroidFlashHardware2 implements FlashHardware2 {

    private static final Runnable DO_NOTHING = () -> {
    };
    private final Handler handler = new Handler();
    private final Torch torch;
    private Runnable onCompletion = DO_NOTHING;

    AndroidFlashHardware2(Torch torch) {
        this.torch = torch;
    }

    @Override
    public Result<Boolean> on(Interval interval, Scheduler scheduler, Runnable callback) {
        // Any earlier pending runnable is cancelled before onCompletion is replaced, so off can
        // always cancel the current one.
        handler.removeCallbacks(onCompletion);
        onCompletion = () -> {
            torch.turnOff();
            scheduler.schedule(callback);
            // Resetting keeps onCompletion at DO_NOTHING once the timer has fired, since nothing
            // is pending any more.
            onCompletion = DO_NOTHING;
        };
        handler.postDelayed(onCompletion, interval.milliseconds());
        // The timer is posted before turnOn, so the torch is turned off and the callback runs
        // after the interval even if turnOn returns a failure.
        return torch.turnOn();
    }

    @Override
    public Result<Boolean> off() {
        handler.removeCallbacks(onCompletion);
        onCompletion = DO_NOTHING;
        // A manual off cancels the timer, so the callback is never scheduled in this case.
        return torch.turnOff();
    }

    @Override
    public boolean exists() {
        return true;
    }
}
