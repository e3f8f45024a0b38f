/*
 * Capture callback that waits for one specific request and reports its outcome once. Several
 * requests may share one callback, so each completed or failed capture is compared with the stored
 * request by equals. The fired flag turns every later event into a no-op, including a failure that
 * arrives after a success.
 */
package com.renratro.diag.engine.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Tells the listener once, when the given request completes or fails; results of other requests
 * are ignored.
 */
class WaitResultForRequest extends CameraCaptureSession.CaptureCallback {
    private final CaptureRequest request;
    private final Listener listener;
    /**
     * Set by whichever matching event comes first and never reset, so one instance serves one
     * request only.
     */
    private boolean fired = false;

    WaitResultForRequest(CaptureRequest request, Listener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // Results of other requests sharing this callback fall through here untouched.
        if (!fired && this.request.equals(request)) {
            fired = true;
            listener.success(result);
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        if (!fired && this.request.equals(request)) {
            fired = true;
            listener.failure(failure);
        }
    }

    interface Listener {
        void success(CaptureResult result);
        void failure(CaptureFailure failure);
    }
}
