/*
 * Chooses a flash that takes its interval, scheduler and completion callback on each call. with
 * prefers the rear torch and falls back to the front one when the rear reports no flash. Each side
 * wraps a Torch in AndroidFlashHardware2 and falls back to NoFlashHardware.
 */
package com.renratro.diag.hardware.flash;

import android.content.Context;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Interval;
import com.renratro.diag.execution.Scheduler;

public interface FlashHardware2 {

    Result<Boolean> on(Interval interval, Scheduler scheduler, Runnable callback);

    Result<Boolean> off();

    boolean exists();

    static FlashHardware2 with(Context context) {
        FlashHardware2 rearTorch = rear(context);
        // The front side is returned unchecked, so it may be a NoFlashHardware whose exists is
        // also false.
        if (!rearTorch.exists()) {
            return front(context);
        } else {
            return rearTorch;
        }
    }

    static FlashHardware2 front(Context context) {
        return Torch.front(context).<FlashHardware2>map(AndroidFlashHardware2::new).getOrElse(NoFlashHardware::new);
    }

    static FlashHardware2 rear(Context context) {
        return Torch.rear(context).<FlashHardware2>map(AndroidFlashHardware2::new).getOrElse(NoFlashHardware::new);
    }
}
