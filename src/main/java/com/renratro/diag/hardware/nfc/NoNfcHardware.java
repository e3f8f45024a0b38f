package com.renratro.diag.hardware.nfc;

/**
 * Used when the device has no NFC adapter.
 */
class NoNfcHardware implements NfcHardware {

    @Override
    public boolean exists() {
        // Always false: this class stands for a device without NFC.
        return false;
    }
}
