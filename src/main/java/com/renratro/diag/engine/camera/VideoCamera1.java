/*
 * Records video with the legacy Camera API. startFeed waits for the preview texture, opens the
 * camera and starts the background thread. startCapture then stops any leftover recorder, adjusts
 * zoom and stabilization, unlocks the camera and builds a VideoRecorder from the best camcorder
 * profile. The recorder is started on the background handler, and the torch is switched on for
 * onlyCapture. Listener events are posted to the main thread. stopFeed ends a recording without a
 * callback and deletes its file.
 */
package com.renratro.diag.engine.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.DisplayUtil;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.engine.util.Size;
import com.renratro.diag.statistic.DiagLogger;
import com.fullstory.instrumentation.InstrumentInjector;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * This class takes care of opening the camera and sending pictures over
 * while managing configurations and necessary callbacks.
 */

class VideoCamera1 extends Camera1 implements StreamCaptureController {

    /**
     * Posts listener events on the main looper, so listeners run on the UI thread even when
     * recording starts on the background thread.
     */
    private final Handler listenerHandler = new Handler(Looper.getMainLooper());
    private File mVideoFile;
    private VideoRecorder videoRecorder;
    private boolean isRecording = false;
    private StreamCaptureListener videoEventListener;
    /**
     * Set in startFeed and read when recording is prepared, so startFeed must run before
     * startCapture.
     */
    private Display display;
    private final FlashUsage flashUsage;

    VideoCamera1(Context context, CameraConfig1 cameraConfig, VideoCaptureSettings videoCaptureSettings) {
        super(cameraConfig);
        this.soundPlayer          = videoCaptureSettings.cameraSound;
        this.cameraSize           = videoCaptureSettings.cameraSize;
        this.flashUsage           = videoCaptureSettings.flashUsage;
        this.mTextureView         = new AutoFitCameraView(context);
    }

    public View getPreviewView() {
        return this.mTextureView;
    }

    public void startFeed(Display display, Action1<Result<Boolean>> started) {
        this.display = display;
        Action1<SurfaceTexture> p = (texture) -> {
            // The background thread is started only if the camera opened, and the caller receives
            // the open result either way.
            Result<Boolean> state = openCamera(texture, display).onSuccess(b -> startBackgroundThread());
            started.execute(state);
        };
        mTextureView.setSurfaceTextureListener(new PreviewTextureListener(p, new WeakReference<>(this)));
    }

    public void stopFeed() {
        // Stops the recorder first, while the background thread still exists, so the file deletion
        // can be posted to it.
        stopRecording();
        closeCamera();
        stopBackgroundThread();
    }

    @Override
    public void startCapture(File videoFile, StreamCaptureListener listener) {
        mVideoFile = videoFile;
        videoEventListener = listener;
        prepareAndStartRecording();
    }

    @Override
    public void stopCapture() {
        finishRecording();
        // Turns the torch off after stopping for onlyCapture; for the other modes the flash is
        // left as the preview set it.
        this.handleFlashWhenCaptureEnds();
    }

    private void notifyListenerStart(File videoFile) {
        if (videoEventListener != null) {
            listenerHandler.post(() -> videoEventListener.onRecordingStarted(videoFile));
        }
    }

    private void notifyListenerEnd(File videoFile) {
        if (videoEventListener != null) {
            listenerHandler.post(() -> videoEventListener.onRecordingFinished(videoFile));
        }
    }

    private void notifyListenerFail(CaptureFailure failure) {
        if (videoEventListener != null) {
            listenerHandler.post(() -> videoEventListener.onRecordingFailure(failure));
        }
    }

    private void prepareAndStartRecording() {
        try {
            // Stops a recorder left over from an earlier start before a new one is built; a
            // failure is only logged.
            VideoRecorder recorder = videoRecorder;
            if (recorder != null) {
                recorder.stop();
            }
        } catch (RuntimeException e) {
            DiagLogger.i("Unexpected stopping of media recorder");
        }
        configureCameraForVideoRecording(mCamera);

        int screenRotation = orientationHelper.getVideoPlaybackAngle(display);

        // Unlocking the legacy Camera lets a media recorder use it, which it must do before
        // recording.
        mCamera.unlock();

        InstrumentInjector.log_e("VCAMERA1-ORIENTATION","facing   " + (cameraConfig.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "rear"));
        InstrumentInjector.log_e("VCAMERA1-ORIENTATION","sensor   " + cameraConfig.orientation);
        InstrumentInjector.log_e("VCAMERA1-ORIENTATION","display  " + OrientationHelper.displayAngle(display));
        InstrumentInjector.log_e("VCAMERA1-ORIENTATION","recorder " + screenRotation);

        // Without a usable profile no recorder is built and the listener gets an
        // invalid-configuration failure.
        CamcorderProfile profile = BestCamcorderProfile.get(cameraConfig.mCameraId);
        if (profile == null) {
            notifyListenerFail(CaptureFailure.cannotPrepareInvalidConfiguration);
            return;
        }
        try {
            // The recorder records to the file path. It is also given a Surface over the preview
            // texture, along with the rotation computed above.
            videoRecorder = VideoRecorder.from(mCamera, screenRotation, new Surface(mTextureView.getSurfaceTexture()), mVideoFile.getAbsolutePath(), profile);
        } catch (IllegalArgumentException e) {
            DiagLogger.throwable(e);
            notifyListenerFail(CaptureFailure.cannotPrepareInvalidConfiguration);
            return;
        }
        // Runs on the background thread in this order: start sound, recorder start, then the torch
        // for onlyCapture.
        mBackgroundHandler.post(() -> {
            soundPlayer.playStartRecordingSound();
            startRecorder();
            this.handleFlashWhenCaptureStarts();
        });
    }

    @Override
    protected String getFocusMode() {
        // Passes continuous-video focus as the preferred mode to getBestFocusMode.
        return getBestFocusMode(mCamera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    protected Camera.Parameters getCameraParam(Camera.CameraInfo info, Display display) {
        Camera.Parameters mParam = mCamera.getParameters();
        // The preview size is chosen against the camcorder profile size. If there is no profile,
        // the camera's current preview size is kept.
        CamcorderProfile profile = BestCamcorderProfile.get(cameraConfig.mCameraId);
        if (profile != null) {
            Size profileSize = Size.fromCamcorderProfile(profile);
            Size bestPreviewSize = getBestPreviewSizeForVideo(cameraSize, mParam, profileSize);
            mParam.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            if (DisplayUtil.isDisplayLandscape(display)) {
                // In portrait the ratio is swapped; for example, a 1920×1080 preview sets
                // 1920:1080 in landscape and 1080:1920 in portrait.
                mTextureView.setAspectRatioFactor(bestPreviewSize.width, bestPreviewSize.height);
            } else {
                mTextureView.setAspectRatioFactor(bestPreviewSize.height, bestPreviewSize.width);
            }
        }
        this.setFlashModeForUsage(mParam);

        return mParam;
    }

    private void handleFlashWhenCaptureStarts() {
        if (this.flashUsage == FlashUsage.onlyCapture) {
            this.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
    }

    private void handleFlashWhenCaptureEnds() {
        if (this.flashUsage == FlashUsage.onlyCapture) {
            this.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    private void setFlashModeForUsage(Camera.Parameters parameters) {
        // previewAndCapture keeps the torch on from the preview onward; never and onlyCapture
        // start with it off, and onlyCapture turns it on when capture starts.
        String flashMode = this.flashUsage == FlashUsage.previewAndCapture ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        setFlashMode(parameters, flashMode);
    }

    /**
     * Start recording video
     */
    private void startRecorder() {
        if (videoRecorder != null) {
            // The flag is set before start and cleared on each failure path, so it stays true only
            // if start succeeded.
            this.isRecording = true;
            try {
                videoRecorder.start();
                notifyListenerStart(mVideoFile);
            } catch (IllegalStateException e) {
                this.isRecording = false;
                notifyListenerFail(CaptureFailure.cannotStartCaptureDeviceBusy);
            } catch (RuntimeException e) {
                this.isRecording = false;
                try {
                    videoRecorder.stop();
                } catch (RuntimeException es) {
                    DiagLogger.throwable(es);
                }
                notifyListenerFail(CaptureFailure.cannotStartCaptureUnknownReason);
            }
        } else {
            notifyListenerFail(CaptureFailure.cannotStartCaptureInternalError);
        }
    }

    /**
     * Stop recording video
     */
    private void finishRecording() {
        // Does nothing unless a recording is running. The finally block releases and clears the
        // recorder even when stop throws, and a failed stop is reported as stoppedWithNoCapture.
        if (this.isRecording) {
            this.isRecording = false;
            try {
                videoRecorder.stop();
                soundPlayer.playEndRecordingSound();
                notifyListenerEnd(mVideoFile);
            } catch (RuntimeException e) {
                notifyListenerFail(CaptureFailure.stoppedWithNoCapture);
            } finally {
                videoRecorder.release();
                videoRecorder = null;
            }
        }
    }

    private void configureCameraForVideoRecording(Camera mCamera) {
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.isZoomSupported()) {
            parameters.setZoom(0);
        }
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(false);
        }
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            DiagLogger.throwable(e);
        }
    }

    /**
     * Unlike finishRecording, it plays no sound and sends no listener event. The recorded file is
     * deleted on the background thread, but only if that thread still exists.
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
            if (mBackgroundThread != null) {
                mBackgroundHandler.post(this::deleteFile);
            }
        }
    }

    private void deleteFile() {
        if (mVideoFile != null) {
            //noinspection ResultOfMethodCallIgnored
            mVideoFile.delete();
        }
    }
}
