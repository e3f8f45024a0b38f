/*
 * Drives the torch of one legacy camera id, opening the camera lazily through AndroidCameraFactory
 * and releasing it on each turnOff. turnOn sets torch mode and starts a preview on an offscreen
 * texture. turnOff sets flash off, stops the preview and releases the camera, so the next turnOn
 * opens it again. Errors are logged and returned as failed Results carrying the exception message.
 */
package com.renratro.diag.hardware.flash;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.statistic.DiagLogger;

class CameraTorch implements Torch {

    private final int cameraId;
    /**
     * Null whenever no camera is held: before first use, after a release, or after a failed open.
     */
    private Camera camera;

    CameraTorch(int cameraId) {
        this.cameraId = cameraId;
    }

    private Camera getCamera() {
        if (camera == null) {
            // A failed open leaves null, which turnOn and turnOff report as "Cannot initialize
            // camera", and the next call tries to open again.
            camera = AndroidCameraFactory.createCamera(cameraId).getOrDefault(null);
        }
        return camera;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public Result<Boolean> turnOn() {
        Camera cam = getCamera();
        if (cam == null) {
            return Result.failure("Cannot initialize camera");
        }
        try {
            Camera.Parameters params = cam.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setPreviewTexture(new SurfaceTexture(1));
            cam.setParameters(params);
            cam.startPreview();
            return Result.success(true);
        } catch (Exception e) {
            DiagLogger.throwable(e);
            return failure(e, "Cannot turn on flash");
        }
    }

    @Override
    public Result<Boolean> turnOff() {
        // turnOff also goes through getCamera, so with no camera held it opens one only to release
        // it.
        Camera cam = getCamera();
        if (cam == null) {
            return Result.failure("Cannot initialize camera");
        }
        try {
            Camera.Parameters params = cam.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.stopPreview();
            releaseCamera();
            return Result.success(true);
        } catch (Exception e) {
            DiagLogger.throwable(e);
            return failure(e, "Cannot turn off flash");
        }
    }

    /**
     * The exception's own message is preferred; an exception with a null message gives the
     * supplied default, such as "Cannot turn on flash".
     */
    private static Result<Boolean> failure(Exception e, String defaultMessage) {
        String message = e.getMessage();
        if (message == null) {
            message = defaultMessage;
        }
        return Result.failure(message);
    }
}
