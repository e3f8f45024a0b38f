/*
 * Serves both flash interfaces when no flash is available: exists is false and each on or off
 * returns a "Flash Hardware Not Found" failure without touching hardware. The interval, scheduler
 * and callback passed to on are ignored, so that callback is never scheduled.
 */
package com.renratro.diag.hardware.flash;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Interval;
import com.renratro.diag.execution.Scheduler;

public class NoFlashHardware implements FlashHardware, FlashHardware2 {

    @Override
    public Result<Boolean> on() {
        return Result.failure("Flash Hardware Not Found");
    }

    @Override
    public Result<Boolean> on(Interval interval, Scheduler scheduler, Runnable callback) {
        return Result.failure("Flash Hardware Not Found");
    }

    @Override
    public Result<Boolean> off() {
        return Result.failure("Flash Hardware Not Found");
    }

    @Override
    public boolean exists() {
        return false;
    }
}
