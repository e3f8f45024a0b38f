/*
 * Takes one still photo at a time with the Camera2 API and hands it back as a Bitmap result.
 * createSurfaces picks the preview size and the ImageReader. startPreview builds the preview
 * request builder and the autofocus helper that snapshot relies on. A snapshot then runs in a
 * fixed order: autofocus, or a direct focusDone on fixed-focus cameras, then auto-exposure unless
 * the torch is already on, then the still capture. Each step reports through notifySnapshotResult,
 * which delivers at most one result per snapshot call.
 */
package com.renratro.diag.engine.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.statistic.DiagLogger;
import com.fullstory.instrumentation.InstrumentInjector;

import java.util.Arrays;

/**
 * This class takes care of opening the camera and sending pictures over
 * while managing configurations and necessary callbacks.
 */

class PhotoCamera2 extends Camera2 implements StillCaptureController {

    private static final String TAG = PhotoCamera2.class.getCanonicalName();
    /**
     * Passed to Camera2Snapshot.takePicture as the capture timeout.
     */
    private static final int SNAPSHOT_TIMEOUT_MILLISECONDS = 3000;
    private static final int AUTO_EXPOSURE_RESULTS_TO_DROP_FOR_STABILIZATION = 8;
    /**
     * Sentinel for "no focus result yet in this snapshot". The Camera2 AF mode constants are
     * non-negative (OFF is 0), so -1 cannot be mistaken for a real mode.
     */
    private static final int NEVER_FOCUSED = -1;
    private final FlashUsage flashUsage;
    private int focusMode = NEVER_FOCUSED;
    private ImageReader reader;
    /**
     * One-shot callback for the current snapshot. It is cleared after its first use, so any later
     * result for the same snapshot is only logged.
     */
    private Action1<Result<Bitmap>> resultHandler;
    private Camera2AutoFocus autoFocus;
    private CaptureRequest mPreviewRequest;
    /**
     * On a fixed-focus camera, snapshot has already called focusDone with AF mode OFF, so any lock
     * report from the helper is logged and dropped.
     */
    private final Camera2AutoFocus.AutoFocusListener autoFocusListener = new Camera2AutoFocus.AutoFocusListener() {
        @Override
        public void onAutoFocusLocked(boolean success) {
            if (cameraConfig.hasAutoFocus) {
                InstrumentInjector.log_e(TAG, "autofocus locked: " + success);
                focusDone(autoFocus.getCurrentAfMode());
            } else {
                InstrumentInjector.log_e(TAG, "ignoring bogus autofocus lock from fixed focus camera");
            }
        }
    };

    /**
     * Fires once the auto-exposure state reaches CONVERGED or FLASH_REQUIRED, and only then takes
     * the picture.
     */
    private final WaitForAnyState.Listener onAutoExposureDone = new WaitForAnyState.Listener() {
        @Override
        public void success(CaptureResult result) {
            takePicture();
        }

        @Override
        public void failure(CaptureFailure cause) {
            notifySnapshotResult(Result.failure("Cannot complete auto-exposure: " + cause.getReason()));
        }
    };
    private final boolean mirrorOutput;
    private final CaptureFormat captureFormat;

    PhotoCamera2(Context context, CameraConfig2 cameraConfig,
                 boolean mirrorOutput,
                 CameraSound soundPlayer,
                 CameraSize cameraSize,
                 FlashUsage flashUsage,
                 CaptureFormat captureFormat
    ) {
        super(context, cameraConfig);
        this.soundPlayer = soundPlayer;
        this.cameraSize = cameraSize;
        this.mirrorOutput = mirrorOutput;
        this.flashUsage = flashUsage;
        this.captureFormat = captureFormat;
        InstrumentInjector.log_e(TAG, "CAMERA2");
    }

    /**
     * Closes the camera before stopping the background thread, since camera callbacks may still be
     * posted to that thread's handler.
     */
    public void stopFeed() {
        closeCamera();
        stopBackgroundThread();
    }

    protected void closeCamera() {
        super.closeCamera();
        // Dropping the helper makes a later snapshot fail at once with "camera is closed" instead
        // of using a helper tied to a closed session.
        autoFocus = null;
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /**
     * Example: takePicture's callback first delivers the photo, which clears the handler; if
     * unlockAutoFocus then fails, its failure finds a null handler and is only logged.
     */
    private void notifySnapshotResult(Result<Bitmap> result) {
        if (resultHandler == null) {
            InstrumentInjector.log_e(TAG, "Cannot notify client of snapshot result: " + result);
        } else {
            resultHandler.execute(result);
            resultHandler = null;
        }
    }

    /**
     * Stores the chosen preview size and the reader as fields, because closeCamera must close the
     * reader and StillCamera targets its surface.
     */
    @Override
    protected Camera2Surfaces createSurfaces(CameraCharacteristics characteristics) {
        SurfaceTexture texture = getPreviewView().getSurfaceTexture();
        StreamConfigurationMap streamConfigurationMap =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        PhotoCamera2Surfaces surfaces = PhotoCamera2Surfaces.create(
                streamConfigurationMap,
                texture,
                cameraSize,
                display,
                captureFormat,
                cameraConfig.sensorSize,
                orientationHelper
        );
        previewSize = surfaces.getPreviewSize();
        reader = surfaces.getReader();
        // Makes the preview texture's buffers match the chosen preview size instead of the
        // texture's default size.
        texture.setDefaultBufferSize(previewSize.width, previewSize.height);
        return surfaces;
    }

    /**
     * The factory gives the autofocus helper fresh preview-template builders that already carry
     * the flash and exposure setup, so its focus requests light the scene the same way the preview
     * does.
     */
    protected void startPreview(Camera2Surfaces surfaces) {
        try {
            previewRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surfaces.getPreviewSurface());
            Camera2AutoFocus.CaptureRequestBuilderFactory builderFactory =
                    () -> {
                        CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        configureAutoExposure(builder, flashUsage);
                        builder.addTarget(surfaces.getPreviewSurface());
                        return builder;
                    };
            autoFocus = new Camera2AutoFocus(cameraCaptureSessions, builderFactory, autoFocusListener, mBackgroundHandler);
        } catch (CameraAccessException e) {
            // A failure here is only logged; autoFocus stays null and the next snapshot reports a
            // closed camera.
            DiagLogger.throwable(e);
        }
    }

    public void snapshot(Action1<Result<Bitmap>> result) {
        resultHandler = result;
        // Resets the sentinel so focusDone accepts exactly one focus result for this snapshot.
        focusMode = NEVER_FOCUSED;
        if (!cameraConfig.hasAutoFocus) {
            focusDone(CaptureRequest.CONTROL_AF_MODE_OFF);
            return;
        }
        startAutoFocus();
    }

    private void startAutoFocus() {
        if (autoFocus == null) {
            notifySnapshotResult(Result.failure("Cannot start autofocus: camera is closed"));
            return;
        }
        try {
            autoFocus.startAutoFocus();
        } catch (CameraAccessException e) {
            notifySnapshotResult(Result.failure("Cannot start autofocus"));
        }
    }

    /**
     * Only the first call after snapshot does anything, so duplicate lock reports cannot start a
     * second exposure and capture.
     */
    private void focusDone(int focusMode) {
        if (this.focusMode != NEVER_FOCUSED) {
            return;
        }
        this.focusMode = focusMode;
        InstrumentInjector.log_e(TAG, "focusMode = " + focusMode);
        // The chosen AF mode and the exposure setup are stored in mPreviewRequest, which both the
        // repeating preview and the exposure wait reuse.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
        configureAutoExposure(previewRequestBuilder, flashUsage);
        mPreviewRequest = previewRequestBuilder.build();

        // With the torch already on (previewAndCapture), the scene is lit, so the precapture
        // metering is skipped.
        if (flashUsage == FlashUsage.previewAndCapture) {
            takePictureWithNoAutoExposure();
        } else {
            startAutoExposure();
        }
    }

    private void takePictureWithNoAutoExposure() {
        try {
            // Re-issues the preview with the locked AF mode before capturing. The callback
            // overrides nothing because no capture result needs to be watched.
            cameraCaptureSessions.setRepeatingRequest(mPreviewRequest,
                    new CameraCaptureSession.CaptureCallback() {
                    }, mBackgroundHandler);
            takePicture();
        } catch (CameraAccessException e) {
            notifySnapshotResult(Result.failure("Cannot prepare for snapshot: " + e.getCause()));
        }
    }

    private void unlockAutoFocus() {
        if (autoFocus == null || !cameraConfig.hasAutoFocus) {
            return;
        }
        try {
            autoFocus.cancelAutoFocus();
        } catch (CameraAccessException e) {
            notifySnapshotResult(Result.failure("Cannot unlock autofocus"));
        }
    }

    /**
     * Static so that StillCamera, a static nested class, can apply the same flash rules to the
     * still request. For onlyCapture, FLASH_MODE is left unset because the AE mode drives the
     * flash.
     */
    private static void configureAutoExposure(CaptureRequest.Builder builder, FlashUsage flashUsage) {
        switch (flashUsage) {
            case never:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case previewAndCapture:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            case onlyCapture:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
        }
    }

    private void startAutoExposure() {
        try {
            // Watches CONTROL_AE_STATE until it is CONVERGED or FLASH_REQUIRED. The constant of 8
            // is passed as the number of results to drop first.
            WaitForAnyState waitForAnyState =
                    new WaitForAnyState(
                            CaptureResult.CONTROL_AE_STATE,
                            Arrays.asList(CaptureResult.CONTROL_AE_STATE_CONVERGED,
                                    CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED),
                            onAutoExposureDone,
                            AUTO_EXPOSURE_RESULTS_TO_DROP_FOR_STABILIZATION);
            // The repeating request must be running with the watcher attached before the trigger,
            // so that the state changes caused by the trigger are observed.
            cameraCaptureSessions.setRepeatingRequest(
                    mPreviewRequest,
                    waitForAnyState,
                    mBackgroundHandler);
            // The precapture trigger goes in one single capture, not in the repeating request, so
            // metering is started only once.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            cameraCaptureSessions.capture(
                    previewRequestBuilder.build(),
                    waitForAnyState,
                    mBackgroundHandler);
            // Resets the trigger on the shared builder so that later builds from it do not restart
            // metering.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (CameraAccessException e) {
            DiagLogger.throwable(e);
        }
    }

    private void takePicture() {
        if (mCamera == null) {
            notifySnapshotResult(Result.failure("Cannot take picture: camera is null"));
            return;
        }
        // Copies the focus mode and flash usage of this snapshot so the still request matches the
        // preview that was just metered.
        StillCamera stillCamera = new StillCamera(mCamera, soundPlayer, cameraCaptureSessions, reader);
        stillCamera.autoFocusMode = this.focusMode;
        stillCamera.flashUsage = this.flashUsage;
        BitmapOrientation bitmapOrientation = new BitmapOrientation(cameraConfig, mirrorOutput, display);
        BitmapExtractor extractor = cameraConfig.getBitmapExtractor(captureFormat);
        Camera2Snapshot snapshot = new Camera2Snapshot(stillCamera, extractor, bitmapOrientation, mBackgroundHandler);
        // Sends the result before releasing the focus lock, so the caller is not delayed by the
        // unlock.
        snapshot.takePicture(
                result -> {
                    notifySnapshotResult(result);
                    unlockAutoFocus();
                },
                SNAPSHOT_TIMEOUT_MILLISECONDS);
    }

    /**
     * Holds what Camera2Snapshot needs to build and send a still capture. autoFocusMode and
     * flashUsage must be set before snapshotRequestBuilder is called.
     */
    static class StillCamera {
        final CameraDevice device;
        final CameraSound soundPlayer;
        final CameraCaptureSession session;
        final ImageReader reader;
        int autoFocusMode;
        FlashUsage flashUsage;

        StillCamera(CameraDevice device, CameraSound soundPlayer, CameraCaptureSession session, ImageReader reader) {
            this.device = device;
            this.soundPlayer = soundPlayer;
            this.session = session;
            this.reader = reader;
        }

        CaptureRequest snapshotRequestBuilder() throws CameraAccessException {
            // A still-capture template that targets only the ImageReader surface, so the frame
            // goes to the reader and not to the preview.
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(reader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, autoFocusMode);
            configureAutoExposure(builder, flashUsage);
            return builder.build();
        }
    }
}
