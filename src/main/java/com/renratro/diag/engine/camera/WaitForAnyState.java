/*
 * Capture callback that waits for a chosen result key to report any value from a set, after
 * skipping a fixed number of completed results. The listener is told at most once. It receives
 * success with the first matching result or failure on the first failed capture, whichever comes
 * first, and every later callback is ignored.
 */
package com.renratro.diag.engine.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.fullstory.instrumentation.InstrumentInjector;

import java.util.Collection;

class WaitForAnyState<T> extends CameraCaptureSession.CaptureCallback {
    private static final String TAG = "com.renratro.diag.engine.camera.WaitForAnyState";

    private final CaptureResult.Key<T> key;
    private final Collection<T> values;
    private final Listener listener;

    /**
     * Counts down once per completed result; with 2, the first two results are skipped whatever
     * they hold and the third is the first one checked.
     */
    private int numResultsLeftToDrop;

    // Guards against notifying the listener more than once.
    private boolean fired = false;

    WaitForAnyState(CaptureResult.Key<T> key, Collection<T> values, Listener listener, int numResultsToDropForStabilization) {
        this.key = key;
        this.values = values;
        this.listener = listener;
        this.numResultsLeftToDrop = numResultsToDropForStabilization;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onCaptureCompleted(session, request, result);

        if (!this.fired) {
            // Logs each result seen before firing, dropped ones included.
            InstrumentInjector.log_e(TAG, "(leftToDrop = " + this.numResultsLeftToDrop + "): " + this.key + ": " + result.get(this.key));

            // Ignore the first numResultsLeftToDrop results so the state can stabilize.
            if (this.numResultsLeftToDrop > 0) {
                --this.numResultsLeftToDrop;
            } else {
                T value = result.get(this.key);
                if (values.contains(value)) {
                    this.fired = true;
                    this.listener.success(result);
                }
            }
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        super.onCaptureFailed(session, request, failure);

        if (!this.fired) {
            this.fired = true;
            this.listener.failure(failure);
        }
    }

    /**
     * At most one of these is called per instance, and neither if no match or failure arrives.
     */
    interface Listener {
        void success(CaptureResult result);
        void failure(CaptureFailure failure);
    }
}
