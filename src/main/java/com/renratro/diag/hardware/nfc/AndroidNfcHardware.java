package com.renratro.diag.hardware.nfc;

/**
 * Used when the platform has a default NFC adapter.
 */
class AndroidNfcHardware implements NfcHardware {

    @Override
    public boolean exists() {
        // Always true: this class is used only when an adapter exists.
        return true;
    }
}
