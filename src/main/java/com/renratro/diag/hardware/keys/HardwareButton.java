/*
 * Base for one physical button that can be registered with a listener, fed raw key events and
 * unregistered. The factory maps each Key to a button class: volume buttons rely on notify being
 * called, while the power button relies on a broadcast receiver.
 */
package com.renratro.diag.hardware.keys;

import android.content.Context;

public abstract class HardwareButton {
    public final Key key;

    /**
     * The result reports whether registration succeeded.
     */
    protected abstract boolean register(ButtonListener listener);

    /**
     * Default ignores raw key events, for buttons detected by other means.
     */
    protected void notify(int keyCode, int keyAction) { }

    protected abstract void unregister();

    //Events
    interface ButtonListener {
        void onKeyEvent(HardwareButtonEvent buttonEvent);
    }

    protected HardwareButton(Key key) {
        this.key = key;
    }

    public static HardwareButton from(Key key, Context context) {
        switch (key) {
            case VolumeUpKey:
                return new VolumeUpHardwareButton();
            case VolumeDownKey:
                return new VolumeDownHardwareButton();
            case PowerKey:
                return new PowerHardwareButton(context);
        }

        // Only reachable if Key gains a value this switch does not handle.
        throw new IllegalStateException("Key name not found: " + key);
    }

    //States
    public enum Action {
        ACTION_DOWN, ACTION_UP
    }

    //Keys
    public enum Key {
        VolumeUpKey, VolumeDownKey, PowerKey
    }
}
