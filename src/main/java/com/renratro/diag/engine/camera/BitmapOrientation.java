/*
 * Works out one rotation angle from the sensor orientation, the camera facing and the display
 * rotation. It builds a matrix from that angle and the mirror setting, redraws the bitmap through
 * it and recycles the input.
 */
package com.renratro.diag.engine.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Display;

/**
 * Turns a Camera2 still upright for the display, mirroring it on request, the way PhotoCamera1
 * turns its pictures.
 */
class BitmapOrientation {
    private final CameraConfig2 cameraConfig;
    private final boolean mirrorOutput;
    private final Display display;

    BitmapOrientation(CameraConfig2 cameraConfig, boolean mirrorOutput, Display display) {
        this.cameraConfig = cameraConfig;
        this.mirrorOutput = mirrorOutput;
        this.display = display;
    }

    Bitmap fixOrientation(Bitmap bitmap) {
        boolean front = cameraConfig.isFrontFacing();
        int sensor = cameraConfig.getOrientation();
        int displayAngle = OrientationHelper.displayAngle(display);
        // A back camera with sensor 90 on a display at 0 gives 90 - 0 = 90. A front camera with
        // sensor 270 gives 360 - 270 = 90, which without mirroring becomes (90 + 180) % 360 = 270.
        int angle = OrientationHelper.clampAngle(front ? 360 - ((sensor + displayAngle) % 360) : sensor - displayAngle);
        Matrix matrix = new Matrix();
        if (mirrorOutput) {
            if (front) {
                matrix.preScale(-1.0f, 1.0f);
            } else {
                matrix.preScale(1.0f, -1.0f);
            }
            matrix.postRotate(angle);
        } else {
            matrix.postRotate(front ? (angle + 180) % 360 : angle);
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the same bitmap when the matrix changes nothing; only a new
        // copy lets the input be recycled.
        if (rotated != bitmap)
            bitmap.recycle();
        return rotated;
    }
}
