/*
 * Builds the camera2 requests for video. The preview request targets only the preview surface,
 * while the record request targets both the preview and the recorder surfaces. Flash follows
 * FlashUsage: the torch is on in preview only for previewAndCapture, and on while recording unless
 * the value is never. On device models listed in RECORDING_AE_FPS_RANGE_REQUIRES_LEEWAY, the
 * record request also pins the auto-exposure target FPS range. It uses a supplied range that
 * contains the recorder's frame rate and is wider than a single value.
 */
package com.renratro.diag.engine.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Range;

import java.util.ArrayList;
import java.util.List;

class VideoCamera2RequestBuilders {
    /**
     * Compared exactly against Build.MODEL; filled once in the static block and not changed
     * afterwards.
     */
    private static final List<String> RECORDING_AE_FPS_RANGE_REQUIRES_LEEWAY = new ArrayList<>();

    static {
        RECORDING_AE_FPS_RANGE_REQUIRES_LEEWAY.add("d-42A");
        RECORDING_AE_FPS_RANGE_REQUIRES_LEEWAY.add("SC-56B");
        RECORDING_AE_FPS_RANGE_REQUIRES_LEEWAY.add("SC-56C");
    }

    private final FlashUsage flashUsage;
    /**
     * Candidate auto-exposure FPS ranges, searched in array order, where the first match wins.
     */
    private final Range<Integer>[] aeRanges;

    VideoCamera2RequestBuilders(FlashUsage forCapture, Range<Integer>[] ranges) {
        flashUsage = forCapture;
        aeRanges = ranges;
    }

    CaptureRequest.Builder forPreview(CameraDevice camera, Camera2Surfaces surfaces) throws CameraAccessException {
        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        request.addTarget(surfaces.getPreviewSurface());
        request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        request.set(CaptureRequest.FLASH_MODE, flashModeForPreview(flashUsage));

        return request;
    }

    /**
     * When no range applies, because the model is not listed or no range qualifies,
     * CONTROL_AE_TARGET_FPS_RANGE keeps the TEMPLATE_RECORD default.
     */
    CaptureRequest.Builder forCapture(CameraDevice camera, Camera2Surfaces surfaces, int originalFrameRate) throws CameraAccessException {
        CaptureRequest.Builder recorderRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

        recorderRequest.addTarget(surfaces.getPreviewSurface());
        recorderRequest.addTarget(surfaces.getCaptureSurface());

        recorderRequest.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        recorderRequest.set(CaptureRequest.FLASH_MODE, flashModeForCapture(flashUsage));

        Range<Integer> capturedRangeForRecording = autoExposureFrameRateRangeForCapture(originalFrameRate);
        if (capturedRangeForRecording != null) {
            recorderRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, capturedRangeForRecording);
        }

        return recorderRequest;
    }

    private static int flashModeForPreview(FlashUsage flashUsage) {
        // previewAndCapture gives TORCH; every other value gives OFF.
        if (flashUsage == FlashUsage.previewAndCapture) return CaptureRequest.FLASH_MODE_TORCH;
        return CaptureRequest.FLASH_MODE_OFF;
    }

    private static int flashModeForCapture(FlashUsage flashUsage) {
        // Only never gives OFF, so a FlashUsage that keeps the preview dark still lights the torch
        // while recording.
        if (flashUsage == FlashUsage.never) return CaptureRequest.FLASH_MODE_OFF;
        return CaptureRequest.FLASH_MODE_TORCH;
    }

    private Range<Integer> autoExposureFrameRateRangeForCapture(int minFps) {
        // Returns null on unlisted models, which tells forCapture to leave the range unset.
        if (needsAutoExposureFrameRateLeewayForCapture()) {
            return getRangeContainingValueWithLeeway(minFps, this.aeRanges);
        } else {
            return null;
        }
    }

    private static Range<Integer> getRangeContainingValueWithLeeway(int minLowerBound, Range<Integer>[] ranges) {
        // Pick the first range that contains the value and whose upper bound is above its lower bound,
        //    e.g. [15, 30] rather than [15, 15].
        for (Range<Integer> range: ranges) {
            // Example for frame rate 30 with ranges [15,15], [30,30], [15,30]: the first lacks 30,
            // the second has equal bounds, so [15,30] is returned; with no qualifying range the
            // result is null.
            if (range.contains(minLowerBound) && range.getUpper() > range.getLower()) return range;
        }

        return null;
    }

    private static boolean needsAutoExposureFrameRateLeewayForCapture() {
        // A case-sensitive exact match of the whole model string.
        return RECORDING_AE_FPS_RANGE_REQUIRES_LEEWAY.contains(Build.MODEL);
    }
}
