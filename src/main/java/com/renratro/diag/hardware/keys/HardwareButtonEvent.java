/*
 * Immutable record of which button produced which action.
 */
package com.renratro.diag.hardware.keys;

public class HardwareButtonEvent {
    public final HardwareButton.Action action;
    public final HardwareButton.Key key;

    public HardwareButtonEvent(HardwareButton.Action action, HardwareButton.Key key) {
        this.action = action;
        this.key = key;
    }
}
