package com.renratro.diag.hardware.keys;

/**
 * A registered watch for one key; key codes that arrive through the activity are passed in with
 * sendKeyCode.
 */
public interface KeyHardware {
    /**
     * The activity forwards each key code here; this watch sees no key events directly.
     */
    void sendKeyCode(int keyCode);

    void unregister();
}
