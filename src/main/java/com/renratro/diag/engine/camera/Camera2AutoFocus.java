/*
 * Runs one auto focus scan on a camera2 session and reports whether the lens locked in focus.
 * startAutoFocus sets a repeating request in AUTO AF mode, then sends a single trigger capture.
 * Both report to one WaitForAnyState callback, which waits for either locked AF state.
 * cancelAutoFocus sends a cancel trigger and does not watch its outcome. Each request is built
 * fresh by the supplied factory, so all settings other than the AF fields come from that factory.
 */
package com.renratro.diag.engine.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import java.util.Arrays;

/**
 * Triggers an auto focus scan and tells the listener once the lens is locked, focused or not.
 */
class Camera2AutoFocus {
    private final CameraCaptureSession session;
    private final CaptureRequestBuilderFactory builderFactory;
    private final AutoFocusListener listener;
    private final Handler handler;
    /**
     * Fixed to AUTO, and every request built here sets it, so the trigger and the frames around it
     * never disagree on the mode.
     */
    private final int afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;

    Camera2AutoFocus(CameraCaptureSession session, CaptureRequestBuilderFactory builderFactory, AutoFocusListener listener, Handler handler) {
        this.session = session;
        this.builderFactory = builderFactory;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * The repeating request carries the AF mode, a single capture the trigger; both report to the
     * same wait.
     */
    void startAutoFocus() throws CameraAccessException {
        // The wait ends on either locked state, so reaching the wait's success is not the same as
        // being in focus. success reads the AF state again to tell the two apart.
        WaitForAnyState<Integer> waitForLock = new WaitForAnyState<>(
                CaptureResult.CONTROL_AF_STATE,
                Arrays.asList(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                        CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED),
                new WaitForAnyState.Listener() {
                    @Override public void success(CaptureResult result) {
                        Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
                        // NOT_FOCUSED_LOCKED reports false, and so does a result that carries no
                        // AF state.
                        listener.onAutoFocusLocked(state != null && state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                    }

                    @Override public void failure(CaptureFailure failure) {
                        // A failed capture is reported the same way as a lens that locked without
                        // focus.
                        listener.onAutoFocusLocked(false);
                    }
                },
                0);
        CaptureRequest.Builder repeating = builderFactory.create();
        repeating.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        // Replaces the session's repeating request. Later frames then keep AUTO mode while the
        // scan triggered below runs.
        session.setRepeatingRequest(repeating.build(), waitForLock, handler);

        CaptureRequest.Builder trigger = builderFactory.create();
        trigger.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        trigger.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // Sent after the repeating request is in place, so the frames that follow the trigger
        // carry the same AF mode.
        session.capture(trigger.build(), waitForLock, handler);
    }

    void cancelAutoFocus() throws CameraAccessException {
        CaptureRequest.Builder cancel = builderFactory.create();
        cancel.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        cancel.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        // A null callback means the cancel's result is never observed. The repeating request from
        // startAutoFocus stays in place.
        session.capture(cancel.build(), null, handler);
    }

    /**
     * Always AUTO, since afMode is final.
     */
    int getCurrentAfMode() {
        return afMode;
    }

    interface AutoFocusListener {
        void onAutoFocusLocked(boolean success);
    }

    interface CaptureRequestBuilderFactory {
        CaptureRequest.Builder create() throws CameraAccessException;
    }
}
