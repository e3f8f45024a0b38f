/*
 * Immutable bundle of options for still capture. The four-argument constructor defaults the
 * capture format to JPEG.
 */
package com.renratro.diag.engine.camera;

public class PhotoCaptureSettings {

    public final boolean mirrorOutput;
    public final FlashUsage flashUsage;
    public final CameraSound cameraSound;
    public final CameraSize cameraSize;
    public final CaptureFormat captureFormat;

    public PhotoCaptureSettings(boolean mirrorOutput,
                                FlashUsage flashUsage,
                                CameraSound cameraSound,
                                CameraSize cameraSize) {
        this(mirrorOutput, flashUsage, cameraSound, cameraSize, CaptureFormat.jpeg);
    }

    public PhotoCaptureSettings(boolean mirrorOutput,
                                FlashUsage flashUsage,
                                CameraSound cameraSound,
                                CameraSize cameraSize,
                                CaptureFormat captureFormat) {
        this.mirrorOutput = mirrorOutput;
        this.flashUsage = flashUsage;
        this.cameraSound = cameraSound;
        this.cameraSize = cameraSize;
        this.captureFormat = captureFormat;
    }
}
