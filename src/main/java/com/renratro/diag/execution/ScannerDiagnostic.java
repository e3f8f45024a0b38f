/*
 * Wraps a device scanner as a pass-or-timeout diagnostic. startScan starts the scanner and arms a
 * timeout. Each value the scanner reports is moved onto the scheduler and tested with the
 * predicate. The first match, the timeout, or stopScan ends the scan through a once-only outcome
 * setter. That setter stops the scanner and reports to the listener: a match gives DiagResult(1),
 * a timeout gives DiagResult(0), and an interruption reports nothing.
 */
package com.renratro.diag.execution;

import com.renratro.diag.deviceinfo.DeviceScanner;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Function;
import com.renratro.diag.engine.util.OnceAction1;

public class ScannerDiagnostic<Value> {

    private final DeviceScanner<Value> scanner;
    private final Function<Value, Boolean> predicate;
    private final Interval timeout;

    /**
     * Null until startScan runs; stopScan uses it to end the current scan.
     */
    private OnceAction1<ScannerOutcome> outcomeSetter;

    public ScannerDiagnostic(DeviceScanner<Value> deviceScanner, Function<Value, Boolean> predicate, Interval timeout) {
        this.scanner = deviceScanner;
        this.timeout = timeout;
        this.predicate = predicate;
    }

    public void startScan(Scheduler threading, Action1<DiagResult> listener) {
        final OnceAction1<ScannerOutcome> setter = OnceAction1.from(outcome -> {
            // Stopping comes first, so no further values arrive after an outcome is chosen.
            scanner.stopScan();
            // Interruption has no result, so the listener is not called.
            outcome.ifInterrupted();
            outcome.ifSettled(listener);
            outcome.ifTimeout(() -> {
                listener.execute(new DiagResult(0));
            });
        });
        this.outcomeSetter = setter;

        scanner.startScan(threading, value -> {
            //Transfer the work onto the correct thread
            threading.schedule(() -> {
                // Values that fail the predicate are ignored, and the scan keeps running until a
                // match or the timeout.
                if (predicate.apply(value)) {
                    setter.run(ScannerOutcome.settled(new DiagResult(1)));
                }
            });
        });

        // With a never interval on HandlerScheduler nothing is posted, so the scan waits only for
        // a match or stopScan.
        threading.schedule(() -> setter.run(ScannerOutcome.timeout()), timeout);
    }

    public void stopScan() {
        // Calling before startScan is a no-op.
        if (outcomeSetter == null) {
            return;
        }
        scanner.stopScan();
        // Ends the pending outcome, so a later match or timeout has no effect.
        outcomeSetter.run(ScannerOutcome.interrupted());
    }

}
