/*
 * Picks an NFC hardware implementation: NoNfcHardware when the platform gives no default adapter
 * for the context, otherwise AndroidNfcHardware.
 */
package com.renratro.diag.hardware.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

public interface NfcHardware {
    boolean exists();

    static NfcHardware with(Context context) {
        return (NfcAdapter.getDefaultAdapter(context) == null) ?
                new NoNfcHardware() : new AndroidNfcHardware();
    }
}
