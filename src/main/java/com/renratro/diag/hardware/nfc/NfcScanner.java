/*
 * Reads NFC tag ids through the platform reader mode and passes each id, written as upper-case
 * hex, to a caller's action through a scheduler. The adapter is looked up once, at construction.
 * startScan turns on reader mode for this activity with the configured technology code and
 * presence-check delay. stopScan turns reader mode off for the same activity.
 */
package com.renratro.diag.hardware.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.renratro.diag.deviceinfo.DeviceScanner;
import com.renratro.diag.deviceinfo.nfc.NFCTechnology;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.Interval;
import com.renratro.diag.execution.Scheduler;

public class NfcScanner implements DeviceScanner<String> {
    private final Activity activity;
    private final Interval presenceDelayMillisecond;
    private final NfcAdapter nfcAdapter;
    private final NFCTechnology nfcTechnology;

    public NfcScanner(Activity activity, NFCTechnology nfcTechnology, Interval presenceDelayMillisecond) {
        this.activity = activity;
        this.nfcTechnology = nfcTechnology;
        this.presenceDelayMillisecond = presenceDelayMillisecond;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * The hex width is twice the id length, and the bytes are read as an unsigned number, so
     * leading zeros stay: id bytes 0x04, 0xA1 use format %04X and give 04A1.
     */
    @Override
    public void startScan(Scheduler scheduler, Action1<String> action) {
        Bundle options = new Bundle();
        int nfcTechnologyCode = nfcTechnology.code;
        // The presence-check delay is passed to the platform as an int number of milliseconds.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, (int) presenceDelayMillisecond.milliseconds());
        // Each tag read is handed to the scheduler rather than run on the reader callback thread.
        // The id is reported as hex digits of the tag bytes.
        nfcAdapter.enableReaderMode(activity,
                (tag) -> scheduler.schedule(() -> action.execute(String.format("%0" + tag.getId().length * 2 + "X", new java.math.BigInteger(1, tag.getId())))),
                nfcTechnologyCode, options);
    }

    @Override
    public void stopScan() {
        nfcAdapter.disableReaderMode(activity);
    }
}
