/*
 * Opens one camera by id and reports the outcome in two ways. open returns a Result for failures
 * thrown while the request is being started. The stored callback later receives either the opened
 * CameraDevice or a failure reason from the device state callback. open must run before any state
 * event so the callback is in place, and a null callback leaves state events unreported.
 */
package com.renratro.diag.engine.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import androidx.annotation.NonNull;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;

class Camera2OpenHelper {
    private final CameraManager manager;
    private final String cameraId;
    private Action1<Result<CameraDevice>> callback;


    Camera2OpenHelper(CameraManager manager, String cameraId) {
        this.manager = manager;
        this.cameraId = cameraId;
    }

    Result<Boolean> open(Action1<Result<CameraDevice>> callback) {
        this.callback = callback;
        try {
            // With a null handler, the state callbacks run on the calling thread's Looper.
            manager.openCamera(cameraId, stateCallback, null);
            // Success here only means the open request was accepted; the device itself arrives
            // through the callback.
            return Result.success(true);
        } catch (CameraAccessException | NullPointerException e) {
            return Result.failure("Cannot open camera: " + e.getMessage());
        }
    }

    private void notifySuccess(CameraDevice camera) {
        Action1<Result<CameraDevice>> callback = this.callback;
        if (callback != null)
            callback.execute(Result.success(camera));
    }

    private void notifyFailure(String reason) {
        Action1<Result<CameraDevice>> callback = this.callback;
        if (callback != null)
            callback.execute(Result.failure("Cannot open camera: " + reason));
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override public void onOpened(@NonNull CameraDevice camera) {
            notifySuccess(camera);
        }

        @Override public void onDisconnected(@NonNull CameraDevice camera) {
            // The device is closed after notifying, so the callback gets only the reason and never
            // this device.
            notifyFailure("disconnected");
            camera.close();
        }

        @Override public void onError(@NonNull CameraDevice camera, int error) {
            notifyFailure(errorCodeToString(error));
            camera.close();
        }

        private String errorCodeToString(int code) {
            switch (code) {
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE: return "ERROR_CAMERA_DEVICE";
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED: return "ERROR_CAMERA_DISABLED";
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE: return "ERROR_CAMERA_IN_USE";
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE: return "ERROR_CAMERA_SERVICE";
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE: return "ERROR_MAX_CAMERAS_IN_USE";
                // An unlisted code is reported with its number, for example "unknown error 9".
                default: return "unknown error " + code;
            }
        }
    };

}
