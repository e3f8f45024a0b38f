package com.renratro.diag.hardware.keys;

import android.view.KeyEvent;

/**
 * Nothing is registered with the system, so unregister only drops the receiver.
 */
class VolumeUpHardwareButton extends HardwareButton {
    private EventButtonsReceiver receiver;

    protected VolumeUpHardwareButton() {
        super(Key.VolumeUpKey);
    }

    @Override
    protected boolean register(ButtonListener listener) {
        this.receiver = new EventButtonsReceiver(this.key, KeyEvent.KEYCODE_VOLUME_UP, listener);
        return true;
    }

    /**
     * Calls made before register or after unregister are ignored, because the receiver is set only
     * in register.
     */
    @Override
    protected void notify(int keyCode, int keyAction) {
        if (this.receiver != null) {
            this.receiver.notify(keyCode, keyAction);
        }
    }

    @Override
    protected void unregister() {
        this.receiver = null;
    }
}
