/*
 * Turns one camera's torch on or off through CameraManager. Both directions share setTorchMode,
 * which logs the two caught exception types and turns them into a failed Result carrying the
 * exception message, or a default naming the direction when that message is null.
 */
package com.renratro.diag.hardware.flash;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.statistic.DiagLogger;

class MarshmallowTorch implements Torch {

    private final CameraManager cameraManager;
    private final String cameraId;

    MarshmallowTorch(CameraManager cameraManager, String cameraId) {
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;
    }

    private Result<Boolean> setTorchMode(boolean mode) {
        try {
            cameraManager.setTorchMode(cameraId, mode);
            return Result.success(true);
        } catch (CameraAccessException | IllegalArgumentException e) {
            DiagLogger.throwable(e);
            return failure(e, mode);
        }
    }

    @Override
    public Result<Boolean> turnOn() {
        return setTorchMode(true);
    }

    @Override
    public Result<Boolean> turnOff() {
        return setTorchMode(false);
    }

    private static Result<Boolean> failure(Exception e, boolean mode) {
        String message = e.getMessage();
        if (message == null) {
            // For example a failed turnOn whose exception has no message gives "Cannot turn the
            // flash on".
            if (mode) {
                message = "Cannot turn the flash on";
            } else {
                message = "Cannot turn the flash off";
            }
        }
        return Result.failure(message);
    }
}
