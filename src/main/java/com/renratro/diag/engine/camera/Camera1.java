/*
 * Shared base for the legacy-API photo and video cameras. A subclass supplies the parameters and
 * the focus mode, and openCamera applies them in order before starting the preview on a texture.
 * mCamera holds a camera only while one is open; closeCamera and setFlashMode check it for null.
 * The size helpers turn the camera's supported sizes into Size lists and leave the choice to a
 * CameraSize. PreviewTextureListener ties the texture's lifecycle to opening and closing, and the
 * background thread with its handler starts and stops only through explicit calls.
 */
package com.renratro.diag.engine.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.TextureView;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.ListUtil;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.engine.util.Size;
import com.renratro.diag.statistic.DiagLogger;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Base of the photo and video cameras on the legacy Camera API: opens the camera on a texture,
 * picks sizes and focus and flash modes, and runs a background thread.
 */
abstract class Camera1 {
    protected final CameraConfig1 cameraConfig;
    protected final OrientationHelper1 orientationHelper;
    protected Camera mCamera;
    protected CameraSound soundPlayer;
    protected CameraSize cameraSize;
    protected AutoFitCameraView mTextureView;
    protected Handler mBackgroundHandler;
    protected HandlerThread mBackgroundThread;
    protected int previewAngle;

    Camera1(CameraConfig1 cameraConfig) {
        this.cameraConfig = cameraConfig;
        this.orientationHelper = new OrientationHelper1(cameraConfig);
    }

    protected abstract String getFocusMode();

    protected abstract Camera.Parameters getCameraParam(Camera.CameraInfo info, Display display);

    Result<Boolean> openCamera(SurfaceTexture texture, Display display) {
        try {
            // The CameraInfo is filled after open and passed to getCameraParam together with the
            // display.
            mCamera = Camera.open(cameraConfig.mCameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraConfig.mCameraId, info);
            // The angle is kept in previewAngle for subclasses and applied before the parameters
            // are set and the preview starts.
            previewAngle = orientationHelper.getPreviewAngle(display);
            mCamera.setDisplayOrientation(previewAngle);
            Camera.Parameters params = getCameraParam(info, display);
            // A null focus mode leaves whatever mode getCameraParam put in params.
            String focusMode = getFocusMode();
            if (focusMode != null) {
                params.setFocusMode(focusMode);
            }
            mCamera.setParameters(params);
            mCamera.setPreviewTexture(texture);
            mCamera.startPreview();
            return Result.success(true);
        } catch (Exception e) {
            DiagLogger.throwable(e);
            closeCamera();
            return Result.failure(e);
        }
    }

    void closeCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("Camera1Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    void stopBackgroundThread() {
        // A thread that was never started, or was already stopped, leaves nothing to do.
        if (mBackgroundThread == null) {
            return;
        }
        // quitSafely lets messages that are already due run and drops later delayed ones; join
        // then waits for the thread to end before the fields are cleared.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            DiagLogger.throwable(e);
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    /**
     * The preferred mode when supported, else auto focus when supported, else none (null).
     */
    String getBestFocusMode(Camera camera, String preferred) {
        // For example, preferring continuous-picture on a camera that lists auto and fixed gives
        // auto; a camera that lists only fixed gives null.
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        if (modes == null) {
            return null;
        }
        if (modes.contains(preferred)) {
            return preferred;
        }
        return modes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ? Camera.Parameters.FOCUS_MODE_AUTO : null;
    }

    Size getBestPreviewSize(CameraSize cameraSize, Camera.Parameters params, Size displaySize) {
        return cameraSize.getBestPreviewSize(displaySize, sizes(params.getSupportedPreviewSizes()));
    }

    Size getBestPictureSize(CameraSize cameraSize, Camera.Parameters params, Size previewSize) {
        return cameraSize.getBestPictureSize(previewSize, sizes(params.getSupportedPictureSizes()));
    }

    Size getBestPreviewSizeForVideo(CameraSize cameraSize, Camera.Parameters params, Size videoSize) {
        return cameraSize.getBestPreviewSizeForVideo(videoSize, sizes(params.getSupportedPreviewSizes()));
    }

    private static List<Size> sizes(List<Camera.Size> sizes) {
        // Converts each Camera.Size to the shared Size type before CameraSize chooses among them.
        return ListUtil.map(sizes, Size::fromCameraSize);
    }

    /**
     * A mode the camera does not list is left unset.
     */
    void setFlashMode(Camera.Parameters params, String mode) {
        // Only listed modes are set, because setParameters rejects unsupported values; a null
        // list, as on a camera without flash, changes nothing.
        List<String> modes = params.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
        }
    }

    void setFlashMode(String mode) {
        if (mCamera == null) {
            return;
        }
        try {
            // Reads, changes and writes back the open camera's parameters; a RuntimeException is
            // logged and the previous flash mode stays.
            Camera.Parameters params = mCamera.getParameters();
            setFlashMode(params, mode);
            mCamera.setParameters(params);
        } catch (RuntimeException e) {
            DiagLogger.throwable(e);
        }
    }

    /**
     * Hands the texture over once it is available, while its camera is still referenced, and
     * closes the camera when the texture goes away.
     */
    static class PreviewTextureListener implements TextureView.SurfaceTextureListener {
        private final Action1<SurfaceTexture> onAvailable;
        /**
         * The weak reference lets the view hold this listener without keeping the camera object
         * alive; once that object is collected, availability is ignored.
         */
        private final WeakReference<Camera1> owner;

        PreviewTextureListener(Action1<SurfaceTexture> onAvailable, WeakReference<Camera1> owner) {
            this.onAvailable = onAvailable;
            this.owner = owner;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (owner.get() != null) {
                onAvailable.execute(surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Camera1 camera = owner.get();
            if (camera != null) {
                camera.closeCamera();
            }
            // Returning true tells the TextureView to release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
