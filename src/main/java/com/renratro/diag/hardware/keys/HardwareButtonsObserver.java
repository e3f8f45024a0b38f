/*
 * Fans registration, unregistration and raw key events out to a fixed list of buttons. Every event
 * is delivered through a Scheduler rather than on the thread that detected it.
 */
package com.renratro.diag.hardware.keys;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Scheduler;

import java.util.List;

public class HardwareButtonsObserver {
    private final List<HardwareButton> buttons;

    public HardwareButtonsObserver(List<HardwareButton> buttons) {
        this.buttons = buttons;
    }

    public void startUpdates(Scheduler scheduler, Action1<HardwareButtonEvent> onKeyPress) {
        // Wraps the callback so that each button event runs onKeyPress as a task on the scheduler.
        Action1<HardwareButtonEvent> scheduledKeyPress = event -> scheduler.schedule(() -> onKeyPress.execute(event));
        for (HardwareButton hwButton : buttons) {
            // The return value of register is ignored.
            hwButton.register(scheduledKeyPress::execute);
        }
    }

    public void stopUpdates() {
        for (HardwareButton hwButton : buttons) {
            hwButton.unregister();
        }
    }

    /**
     * Raw key codes must be forwarded here, for example from an activity's key handling, for
     * volume buttons to report anything.
     */
    public void notify(int keyCode, int keyAction) {
        for (HardwareButton hwButton : buttons) {
            hwButton.notify(keyCode, keyAction);
        }
    }
}
