/*
 * Filters raw key events down to one key code and forwards down and up presses to a ButtonListener
 * as HardwareButtonEvents.
 */
package com.renratro.diag.hardware.keys;

import android.view.KeyEvent;

class EventButtonsReceiver {
    private final HardwareButton.Key key;
    private final int expectedKeyCode;
    private final HardwareButton.ButtonListener listener;

    EventButtonsReceiver(HardwareButton.Key key, int expectedKeyCode, HardwareButton.ButtonListener listener) {
        this.expectedKeyCode = expectedKeyCode;
        this.key = key;
        this.listener = listener;
    }

    /**
     * Events for any other key code are dropped silently.
     */
    void notify(int keyCode, int keyAction) {
        if (keyCode == expectedKeyCode)
            forwardAction(mapKeyAction(keyAction));
    }

    /**
     * A null action means an unmapped key action, so nothing is sent.
     */
    private void forwardAction(HardwareButton.Action action) {
        if (action != null)
            this.listener.onKeyEvent(new HardwareButtonEvent(action, this.key));
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are mapped; any other action value returns null and is
     * dropped by forwardAction.
     */
    private HardwareButton.Action mapKeyAction(int keyAction) {
        if (keyAction == KeyEvent.ACTION_DOWN)
            return HardwareButton.Action.ACTION_DOWN;
        else if (keyAction == KeyEvent.ACTION_UP)
            return HardwareButton.Action.ACTION_UP;

        return null;
    }
}
