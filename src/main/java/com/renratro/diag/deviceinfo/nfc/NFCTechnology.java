package com.renratro.diag.deviceinfo.nfc;

import android.nfc.NfcAdapter;

/**
 * The NFC technology a reader-mode scan polls for; code is the NfcAdapter reader flag.
 */
public enum NFCTechnology {
    NFC_A(NfcAdapter.FLAG_READER_NFC_A),
    NFC_B(NfcAdapter.FLAG_READER_NFC_B),
    NFC_F(NfcAdapter.FLAG_READER_NFC_F),
    NFC_V(NfcAdapter.FLAG_READER_NFC_V),
    NFC_BARCODE(NfcAdapter.FLAG_READER_NFC_BARCODE);

    /**
     * Reader-mode flags are bits, so several codes can be OR-ed together to poll several
     * technologies at once.
     */
    public final int code;

    NFCTechnology(int code) {
        this.code = code;
    }
}
