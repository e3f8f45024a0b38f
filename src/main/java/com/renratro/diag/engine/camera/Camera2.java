package com.renratro.diag.engine.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.DisplayUtil;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.engine.util.Size;
import com.renratro.diag.statistic.DiagLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the photo and video cameras on the Camera2 API: waits for the preview texture, opens
 * the camera, lets the subclass make its surfaces and starts a session over them.
 */
abstract class Camera2 {
    private final Context context;
    protected final CameraConfig2 cameraConfig;
    protected final OrientationHelper2 orientationHelper;
    private final AutoFitCameraView mTextureView;
    protected CameraDevice mCamera;
    protected CameraCaptureSession cameraCaptureSessions;
    protected CaptureRequest.Builder previewRequestBuilder;
    protected Handler mBackgroundHandler;
    protected HandlerThread mBackgroundThread;
    protected CameraSound soundPlayer;
    protected CameraSize cameraSize;
    protected Display display;
    protected Size previewSize;

    Camera2(Context context, CameraConfig2 cameraConfig) {
        this.context = context;
        this.cameraConfig = cameraConfig;
        this.orientationHelper = new OrientationHelper2(cameraConfig);
        this.mTextureView = new AutoFitCameraView(context);
    }

    protected abstract Camera2Surfaces createSurfaces(CameraCharacteristics characteristics) throws Exception;

    protected abstract void startPreview(Camera2Surfaces surfaces);

    public AutoFitCameraView getPreviewView() {
        return mTextureView;
    }

    public void startFeed(Display display, Action1<Result<Boolean>> onDone) {
        this.display = display;
        startBackgroundThread();
        if (mTextureView.isAvailable()) {
            openCamera(onDone);
            return;
        }
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                openCamera(onDone);
            }

            @Override public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                closeCamera();
                return true;
            }

            @Override public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }

    private void openCamera(Action1<Result<Boolean>> onDone) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        new Camera2OpenHelper(manager, cameraConfig.openId)
                .open(device -> device.onSuccess(camera -> onOpened(camera, onDone)).onFailure(e -> onDone.execute(Result.failure(e))))
                .onFailure(e -> onDone.execute(Result.failure(e)));
    }

    private void onOpened(CameraDevice camera, Action1<Result<Boolean>> onDone) {
        mCamera = camera;
        try {
            Camera2Surfaces surfaces = createSurfaces(cameraConfig.characteristics);
            if (DisplayUtil.isDisplayLandscape(display)) {
                mTextureView.setAspectRatioFactor(previewSize.width, previewSize.height);
            } else {
                mTextureView.setAspectRatioFactor(previewSize.height, previewSize.width);
            }
            CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(@NonNull CameraCaptureSession session) {
                    if (mCamera == null) {
                        return;
                    }
                    cameraCaptureSessions = session;
                    startPreview(surfaces);
                    onDone.execute(Result.success(true));
                }

                @Override public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    onDone.execute(Result.failure("Cannot configure the camera session"));
                }
            };
            List<Surface> targets = Arrays.asList(surfaces.getPreviewSurface(), surfaces.getCaptureSurface());
            if (cameraConfig.physicalCameraId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                List<OutputConfiguration> outputs = new ArrayList<>();
                for (Surface target : targets) {
                    OutputConfiguration output = new OutputConfiguration(target);
                    output.setPhysicalCameraId(cameraConfig.physicalCameraId);
                    outputs.add(output);
                }
                camera.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                        outputs, mBackgroundHandler::post, sessionCallback));
            } else {
                camera.createCaptureSession(targets, sessionCallback, mBackgroundHandler);
            }
        } catch (Exception e) {
            DiagLogger.throwable(e);
            closeCamera();
            onDone.execute(Result.failure(e));
        }
    }

    protected void closeCamera() {
        if (cameraCaptureSessions != null) {
            cameraCaptureSessions.close();
            cameraCaptureSessions = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
    }

    void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("Camera2Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            DiagLogger.throwable(e);
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }
}
