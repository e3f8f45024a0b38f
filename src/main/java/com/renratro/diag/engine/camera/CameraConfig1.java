/*
 * Describes a camera for the legacy android.hardware.Camera API by its numeric id, facing constant
 * and sensor orientation, and builds PhotoCamera1 and VideoCamera1 controllers that receive this
 * object.
 */
package com.renratro.diag.engine.camera;

import android.content.Context;
import android.hardware.Camera;

class CameraConfig1 implements CameraController {
    final int mCameraId;
    final int cameraFacing;
    final int orientation;

    CameraConfig1(int cameraId, int cameraFacing, int orientation) {
        this.mCameraId = cameraId;
        this.cameraFacing = cameraFacing;
        this.orientation = orientation;
    }

    @Override public boolean samePositionAs(InputSensorPosition position) {
        // Positions other than FRONT and REAR match no camera.
        return position == InputSensorPosition.FRONT && cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
            || position == InputSensorPosition.REAR && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override public StillCaptureController photoCaptureController(Context context, PhotoCaptureSettings settings) {
        // Only mirroring, sound, size and flash usage are forwarded; this path takes no capture
        // format.
        return new PhotoCamera1(
                context, this,
                settings.mirrorOutput, settings.cameraSound,
                settings.cameraSize, settings.flashUsage);
    }

    @Override public StreamCaptureController videoCaptureController(Context context, VideoCaptureSettings settings) {
        return new VideoCamera1(
                context, this,
                settings
        );
    }

    @Override public int getOrientation() {
        return orientation;
    }

    @Override public boolean isFrontFacing() {
        // 1 is the platform value of CAMERA_FACING_FRONT, so this agrees with
        // samePositionAs(FRONT).
        return cameraFacing == 1;
    }
}
