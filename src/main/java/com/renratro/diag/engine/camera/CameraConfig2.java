/*
 * Holds what is needed to open and capture from one camera2 camera, read once from its
 * CameraCharacteristics by Factory. Factory.create takes two ids: the one passed to openCamera and
 * the one whose characteristics are read. These differ when a physical camera is reached through a
 * logical one. The photo controller factory adjusts the requested settings to the hardware,
 * falling back from RAW to JPEG and turning flash off when there is no flash unit.
 * getBitmapExtractor chooses how captured images are decoded for a capture format.
 */
package com.renratro.diag.engine.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.SizeF;

import androidx.annotation.NonNull;

import com.fullstory.instrumentation.InstrumentInjector;

import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES;
import static android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE;
import static android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES;
import static android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_MACRO;
import static android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
import static android.hardware.camera2.CameraMetadata.LENS_FACING_BACK;
import static android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT;
import static android.hardware.camera2.CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW;
import static java.util.Objects.requireNonNull;

class CameraConfig2 implements CameraController {
    /**
     * Log tag used when the RAW fallback is reported.
     */
    static final String TAG = CameraConfig2.class.getSimpleName();

    final CameraCharacteristics characteristics;
    /**
     * Id handed to openCamera, while characteristicsId is the camera whose characteristics were
     * read.
     */
    final String openId;
    final String characteristicsId;
    // Physical camera id, or null when the characteristics belong to the opened camera itself
    final String physicalCameraId;
    final int cameraFacing;
    final int orientation;
    /**
     * True when the hardware level is LEGACY or was not reported.
     */
    final boolean legacy;
    private final boolean hasFlash;
    final boolean hasAutoFocus;
    final SizeF sensorSize;

    /**
     * Stored as read from CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, without a null check, and passed
     * to the video request builders.
     */
    final Range<Integer>[] aeRanges; // AE: Auto Exposure
    final boolean supportsRawFormat;

    CameraConfig2(CameraCharacteristics characteristics, String openId, String characteristicsId, int cameraFacing, int orientation, boolean legacy, boolean hasFlash, boolean hasAutoFocus, SizeF sensorSize, Range<Integer>[] aeRanges, boolean supportsRawFormat) {
        this.characteristics = characteristics;
        this.openId = openId;
        this.characteristicsId = characteristicsId;
        // create("0", "0") leaves this null, while create("0", "2") sets it to "2".
        this.physicalCameraId = openId.equals(characteristicsId) ? null : characteristicsId;
        this.cameraFacing = cameraFacing;
        this.orientation = orientation;
        this.legacy = legacy;
        this.hasFlash = hasFlash;
        this.hasAutoFocus = hasAutoFocus;
        this.sensorSize = sensorSize;
        this.aeRanges = aeRanges;
        this.supportsRawFormat = supportsRawFormat;
    }

    @Override public boolean samePositionAs(InputSensorPosition position) {
        return position == InputSensorPosition.FRONT && cameraFacing == LENS_FACING_FRONT
            || position == InputSensorPosition.REAR && cameraFacing == LENS_FACING_BACK;
    }

    @Override public int getOrientation() {
        return orientation;
    }

    @Override public StillCaptureController photoCaptureController(Context context, PhotoCaptureSettings settings) {
        // On a camera without the RAW capability, a raw request becomes jpeg and an error is
        // logged; any other format passes through unchanged.
        CaptureFormat captureFormat = settings.captureFormat == CaptureFormat.raw && !supportsRawFormat
                ? logRawNotSupported()
                : settings.captureFormat;

        return new PhotoCamera2(
                context, this,
                settings.mirrorOutput, settings.cameraSound,
                settings.cameraSize, hasFlash ? settings.flashUsage : FlashUsage.never,
                captureFormat);
    }

    /**
     * Logs the fallback and returns the JPEG format used in its place.
     */
    @NonNull private CaptureFormat logRawNotSupported() {
        InstrumentInjector.log_e(TAG,
                "RAW capture format was requested, but the camera does not support it. " +
                "Falling back on JPEG capture format."
        );
        return CaptureFormat.jpeg;
    }

    @Override public StreamCaptureController videoCaptureController(Context context, VideoCaptureSettings settings) {
        // The request builders receive the settings' flash usage and this camera's AE frame-rate
        // ranges.
        VideoCamera2RequestBuilders requestBuilders = new VideoCamera2RequestBuilders(settings.flashUsage, aeRanges);
        return new VideoCamera2(context, this, settings, requestBuilders);
    }

    @Override public boolean isFrontFacing() {
        return cameraFacing == LENS_FACING_FRONT;
    }

    /**
     * Only raw, jpeg and yuv_420_888 have an extractor, and the RAW one needs the characteristics;
     * any other format throws.
     */
    BitmapExtractor getBitmapExtractor(CaptureFormat captureFormat) {
        switch (captureFormat) {
            case raw:
                return new BitmapExtractor.FromRaw(characteristics);
            case jpeg:
                return new BitmapExtractor.FromJpeg();
            case yuv_420_888:
                return new BitmapExtractor.FromYUV_420_888();
            default:
                throw new RuntimeException("Unexpected capture format: " + captureFormat);
        }
    }

    static class Factory {
        private final CameraManager manager;

        Factory(CameraManager manager) {
            this.manager = manager;
        }

        /**
         * With one id, the camera is opened and described by the same id, so physicalCameraId is
         * null.
         */
        CameraConfig2 create(String id) {
            return create(id, id);
        }

        /**
         * Returns null when the characteristics cannot be read. A missing orientation, flash flag
         * or sensor size throws NullPointerException from requireNonNull, and a missing
         * LENS_FACING fails when unboxed into facing.
         */
        CameraConfig2 create(String cameraId, String characteristicsCameraId) {
            try {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(characteristicsCameraId);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Integer orientation = requireNonNull(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
                // May be null, and isLegacy treats null as legacy.
                Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                Boolean hasFlash = requireNonNull(characteristics.get(FLASH_INFO_AVAILABLE));
                SizeF sensorSize = requireNonNull(characteristics.get(SENSOR_INFO_PHYSICAL_SIZE));
                Range<Integer>[] aeRanges = characteristics.get(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                boolean supportsRaw = supportsRawFormat(characteristics);
                return new CameraConfig2(characteristics, cameraId, characteristicsCameraId, facing, orientation,
                        isLegacy(hardwareLevel), hasFlash, hasAutoFocus(characteristics), sensorSize, aeRanges, supportsRaw);
            } catch (CameraAccessException e) {
                return null;
            }
        }

        private boolean isLegacy(Integer hardwareLevel) {
            // The Integer is unboxed for the comparison only after the null check has
            // short-circuited.
            return hardwareLevel == null || hardwareLevel == INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        }

        private boolean hasAutoFocus(CameraCharacteristics characteristics) {
            // For example, [OFF, AUTO] gives true at AUTO, while [OFF] or a missing list gives
            // false.
            int[] afModes = characteristics.get(CONTROL_AF_AVAILABLE_MODES);
            if (afModes == null || afModes.length == 0)
                return false;

            for (int afMode : afModes) {
                switch (afMode) {
                case CONTROL_AF_MODE_AUTO:
                case CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                case CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                case CONTROL_AF_MODE_MACRO:
                    return true;
                }
            }
            return false;
        }

        private boolean supportsRawFormat(CameraCharacteristics characteristics) {
            // Assumes the capabilities key is present; the loop returns true at the first RAW
            // entry.
            int[] capabilities = characteristics.get(REQUEST_AVAILABLE_CAPABILITIES);
            for (int capability: capabilities) {
                if (capability == REQUEST_AVAILABLE_CAPABILITIES_RAW) {
                    return true;
                }
            }
            return false;
        }
    }
}
