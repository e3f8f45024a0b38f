package com.renratro.diag.engine.camera;

/**
 * Immutable bundle of the flash, sound and size choices for a video session; VideoCamera2 reads
 * the sound and size.
 */
public class VideoCaptureSettings {
    public final FlashUsage flashUsage;
    public final CameraSound cameraSound;
    public final CameraSize cameraSize;

    public VideoCaptureSettings(FlashUsage flashUsage, CameraSound cameraSound, CameraSize cameraSize) {
        this.flashUsage = flashUsage;
        this.cameraSound = cameraSound;
        this.cameraSize = cameraSize;
    }
}
