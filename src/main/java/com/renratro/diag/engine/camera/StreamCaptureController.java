/*
 * Capture controller that records video into a caller-supplied file. Start, finish and failure are
 * reported through a listener, and each failure carries a reason from the enum.
 */
package com.renratro.diag.engine.camera;

import java.io.File;

public interface StreamCaptureController extends MediaCaptureController {

    void startCapture(File videoFile, StreamCaptureListener listener);

    void stopCapture();

    interface StreamCaptureListener {
        void onRecordingStarted(File videoFile);
        void onRecordingFinished(File videoFile);
        void onRecordingFailure(CaptureFailure captureFailure);
    }

    enum CaptureFailure {
        cannotPrepareInvalidConfiguration,
        cannotStartCaptureInternalError,
        cannotStartCaptureDeviceBusy,
        cannotStartCaptureUnknownReason,
        stoppedWithNoCapture,
        cannotFinalizeFile
    }
}
