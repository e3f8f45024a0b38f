/*
 * Records video through the camera2 pipeline. createSurfaces makes a temporary file and a prepared
 * VideoRecorder. startPreview builds the preview and record requests and sets the preview as the
 * repeating request. startCapture later swaps in the record request on the background handler and
 * starts the recorder. stopCapture stops the recorder, moves the temporary file over the client's
 * destination and reports the outcome. stopFeed discards a running recording and posts deletion of
 * the temporary file. The isRecording flag is shared by both stop paths, so each recorder is
 * stopped by at most one of them.
 */
package com.renratro.diag.engine.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;

import com.renratro.diag.statistic.DiagLogger;

import java.io.File;
import java.io.IOException;

class VideoCamera2 extends Camera2 implements StreamCaptureController {
    /**
     * Built on the main looper, so every listener callback runs on the UI thread whichever thread
     * ended the recording.
     */
    private final Handler listenerHandler = new Handler(Looper.getMainLooper());
    /**
     * Set just before videoRecorder.start and cleared when start fails; finishRecording and
     * stopRecording act only while it is true, and each clears it first.
     */
    private boolean isRecording = false;
    /**
     * The recorder writes to recordingFile, and that file is moved here only after a clean stop.
     */
    private File clientDestinationFile;
    private File recordingFile;
    /**
     * Assigned in createSurfaces and nulled after release, so it stays null until createSurfaces
     * runs again.
     */
    private VideoRecorder videoRecorder;
    private StreamCaptureController.StreamCaptureListener videoEventListener;
    private CaptureRequest.Builder captureRequestBuilder;
    private final VideoCamera2RequestBuilders requestBuilders;

    /**
     * Only the sound player and size strategy come from the settings here; flash is decided by the
     * request builders.
     */
    VideoCamera2(Context context, CameraConfig2 cameraConfig, VideoCaptureSettings videoCaptureSettings, VideoCamera2RequestBuilders requestBuilders) {
        super(context, cameraConfig);
        soundPlayer = videoCaptureSettings.cameraSound;
        cameraSize = videoCaptureSettings.cameraSize;
        this.requestBuilders = requestBuilders;
    }

    @Override
    public void stopFeed() {
        // stopRecording runs first so the recorder is stopped and released before the camera
        // closes and the background thread stops.
        stopRecording();
        closeCamera();
        stopBackgroundThread();
    }

    @Override
    public void startCapture(File destinationFile, StreamCaptureController.StreamCaptureListener videoEventListener) {
        this.clientDestinationFile = destinationFile;
        this.videoEventListener = videoEventListener;

        // Sound and session work run on the background handler, so the caller does not wait;
        // success or failure arrives later through the listener.
        mBackgroundHandler.post(() -> {
            soundPlayer.playStartRecordingSound();
            startRecorder();
        });

    }

    @Override
    public void stopCapture() {
        // Unlike stopFeed, this keeps the camera open and keeps the file.
        finishRecording();
    }

    private void notifyListenerStart(final File videoFile) {
        // Each notifier checks the listener when called and posts to the main looper; with no
        // listener the event is dropped.
        if (this.videoEventListener != null) {
            listenerHandler.post(() -> videoEventListener.onRecordingStarted(videoFile));
        }
    }
    
    private void notifyListenerEnd(final File videoFile) {
        if (this.videoEventListener != null) {
            listenerHandler.post(() -> videoEventListener.onRecordingFinished(videoFile));
        }
    }

    private void notifyListenerFail(final StreamCaptureController.CaptureFailure captureFailure) {
        if (this.videoEventListener != null) {
            listenerHandler.post(() -> videoEventListener.onRecordingFailure(captureFailure));
        }
    }

    /**
     * Replaces the repeating preview request with the record request, then starts the
     * MediaRecorder. Each failure sends exactly one CaptureFailure:
     * cannotPrepareInvalidConfiguration if the session rejects the request,
     * cannotStartCaptureDeviceBusy for IllegalStateException from start, and
     * cannotStartCaptureUnknownReason for any other RuntimeException, since the narrower catch
     * comes first.
     */
    private void startRecorder() {
        try {
            cameraCaptureSessions.setRepeatingRequest(
                captureRequestBuilder.build(),
                null,
                mBackgroundHandler
            );
        } catch (CameraAccessException e) {
            notifyListenerFail(CaptureFailure.cannotPrepareInvalidConfiguration);
            return;
        }

        // Set before start so a stop path sees the flag; both start-failure branches reset it.
        isRecording = true;

        try {
            videoRecorder.start();
            notifyListenerStart(clientDestinationFile);
        } catch (IllegalStateException e) {
            isRecording = false;
            notifyListenerFail(CaptureFailure.cannotStartCaptureDeviceBusy);
        } catch (RuntimeException e) {
            isRecording = false;

            // MediaRecorder could leave the surface dirty depending on what methods were called
            //  so we'll try to clean up anything here.
            try { videoRecorder.stop(); } catch (RuntimeException e1) { DiagLogger.throwable(e1); }
            notifyListenerFail(CaptureFailure.cannotStartCaptureUnknownReason);
        }
    }

    /**
     * If stop or the end sound throws, the listener gets stoppedWithNoCapture, the file is not
     * moved, and the finally block still releases the recorder. After a clean stop the temporary
     * file is moved over the destination, and onRecordingFinished is posted only after that move;
     * an IOException from the move becomes cannotFinalizeFile.
     */
    private void finishRecording() {
        if (isRecording) {
            isRecording = false;

            try {
                videoRecorder.stop();
                soundPlayer.playEndRecordingSound();
            } catch (Exception e) {
                notifyListenerFail(StreamCaptureController.CaptureFailure.stoppedWithNoCapture);
                return;
            } finally {
                videoRecorder.release();
                videoRecorder = null;
            }

            try {
                FileOps.moveOverwrite(recordingFile, clientDestinationFile);
                notifyListenerEnd(clientDestinationFile);
            } catch (IOException e) {
                notifyListenerFail(StreamCaptureController.CaptureFailure.cannotFinalizeFile);
            }
        }
    }

    /**
     * Discards the recording: stop errors are only logged, the recorder is released regardless,
     * and no listener callback is sent.
     */
    private void stopRecording() {
        if (isRecording) {
            isRecording = false;
            try {
                videoRecorder.stop();
            } catch (RuntimeException e) {
                DiagLogger.throwable(e);
            } finally {
                videoRecorder.release();
                videoRecorder = null;
            }
            if (mBackgroundThread != null) mBackgroundHandler.post(this::deleteFile);
        }
    }

    private void deleteFile() {
        // A null recordingFile means createSurfaces has not created one, so there is nothing to
        // delete.
        if (recordingFile != null) recordingFile.delete();
    }

    @Override
    protected Camera2Surfaces createSurfaces(CameraCharacteristics characteristics) throws Exception {
        // A new temporary file is made on each call, so recordingFile and videoRecorder always
        // belong to the latest surfaces.
        this.recordingFile = File.createTempFile("heka-vid", null);
        SurfaceTexture previewTexture = getPreviewView().getSurfaceTexture();

        VideoCamera2Surfaces surfaces = VideoCamera2Surfaces.create(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP), previewTexture, cameraSize, display, orientationHelper, cameraConfig, recordingFile);

        previewSize = surfaces.previewSize;
        videoRecorder = surfaces.videoRecorder;
        // The texture buffer takes the chosen preview size, so the preview frames match the size
        // picked for the preview output.
        previewTexture.setDefaultBufferSize(previewSize.width, previewSize.height);

        return surfaces;
    }

    @Override
    protected void startPreview(Camera2Surfaces givenSurfaces) {
        try {
            // Requires createSurfaces to have run, because the capture request reads
            // videoRecorder's frame rate.
            previewRequestBuilder = requestBuilders.forPreview(mCamera, givenSurfaces);

            // The record request is built here but only becomes active once startRecorder
            // sets it as the repeating request.
            captureRequestBuilder = requestBuilders.forCapture(mCamera, givenSurfaces, videoRecorder.getFrameRate());


            cameraCaptureSessions.setRepeatingRequest(
                previewRequestBuilder.build(),
                null,
                mBackgroundHandler
            );

        } catch (CameraAccessException e) {
            // A failure here is only logged; no listener is told.
            DiagLogger.throwable(e);
        }
    }

}
