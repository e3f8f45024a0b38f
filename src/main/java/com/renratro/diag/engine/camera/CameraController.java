/*
 * Defines what callers use from a camera: its sensor orientation, its facing, a position test and
 * factories for photo and video capture controllers, implemented for both the legacy and camera2
 * APIs. Static helpers find a camera. findCamera and findCameraSafe hand off to CameraDiscovery.
 * The deprecated lookups search directly: by facing with either API, by a camera2 id that may be a
 * physical camera, or by an explicit pair of open and characteristics ids. These deprecated
 * lookups return null when nothing fits.
 */
package com.renratro.diag.engine.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.renratro.diag.engine.util.Result;

import java.util.Arrays;
import java.util.List;

import static android.content.pm.PackageManager.FEATURE_CAMERA_ANY;
import static android.hardware.camera2.CameraMetadata.LENS_FACING_BACK;
import static android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT;

public interface CameraController {
    int getOrientation();
    boolean isFrontFacing();
    boolean samePositionAs(InputSensorPosition position);
    StillCaptureController photoCaptureController(Context context, PhotoCaptureSettings settings);
    StreamCaptureController videoCaptureController(Context context, VideoCaptureSettings settings);

    /**
     * Both deprecated overloads wrap their arguments in settings objects with flash usage fixed to
     * never.
     */
    @Deprecated
    default StillCaptureController photoCaptureController(Context context, boolean mirrorOutput, CameraSound cameraSound, CameraSize cameraSize) {
        return photoCaptureController(context,
                new PhotoCaptureSettings(mirrorOutput, FlashUsage.never, cameraSound, cameraSize));
    }

    @Deprecated
    default StreamCaptureController videoCaptureController(Context context, CameraSound cameraSound, CameraSize cameraSize) {
        return videoCaptureController(context,
                new VideoCaptureSettings(FlashUsage.never, cameraSound, cameraSize));
    }

    /**
     * Returns a Result rather than null; the lookup itself is done by CameraDiscovery.
     */
    @NonNull static Result<CameraController> findCamera(Context context, InputSensorPosition sensorPosition, int sensorIndex) {
        return CameraDiscovery.with(context).findCamera(sensorPosition, sensorIndex);
    }

    @NonNull static Result<CameraController> findCameraSafe(Context context, InputSensorPosition sensorPosition, int sensorIndex) {
        return CameraDiscovery.with(context).findCameraSafe(sensorPosition, sensorIndex);
    }

    @Deprecated
    static CameraController findCamera1(Context context, boolean frontFacing) {
        PackageManager manager = context.getPackageManager();
        if(!CameraDiscovery.hasCamera(manager)) {
            // Don't have any cameras
            return null;
        }

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == (frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                // The loop index is used as the legacy camera id.
                return new CameraConfig1(i, frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, info.orientation);
            }
        }
        return null;
    }

    @Deprecated
    @RequiresApi(api = 21)
    static CameraController findCamera2(Context context, boolean frontFacing) {
        PackageManager manager = context.getPackageManager();
        if(!CameraDiscovery.hasCamera(manager)) {
            // Don't have any cameras
            return null;
        }

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return null;
        }

        try {
            CameraConfig2.Factory factory = new CameraConfig2.Factory(cameraManager);
            String[] cameraIds = cameraManager.getCameraIdList();
            // Kept boxed so that equals compares the facing values.
            Integer expectedFacing = frontFacing ? LENS_FACING_FRONT : LENS_FACING_BACK;
            for (String cameraId: cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraFacing.equals(expectedFacing)) {
                    // factory.create can itself return null if its own characteristics read fails.
                    return factory.create(cameraId);
                }
            }
        } catch (CameraAccessException ignored) {
            // No camera is returned when the camera list cannot be read
        }

        return null;
    }

    /*
     * Looks up `type` among the official camera ids first, then among the enumerated cameras
     * and the physical cameras they are composed of
     */
    @Deprecated
    @RequiresApi(api = 24)
    static CameraController findCamera2(Context context, String type) {
        PackageManager manager = context.getPackageManager();
        // Checks FEATURE_CAMERA_ANY directly instead of CameraDiscovery.hasCamera.
        if(!manager.hasSystemFeature(FEATURE_CAMERA_ANY)) {
            // Device does not support camera functionality
            return null;
        }

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return null;
        }

        CameraConfig2.Factory factory = new CameraConfig2.Factory(cameraManager);
        List<String> officialCamIds;

        try {
            officialCamIds = Arrays.asList(cameraManager.getCameraIdList());
        } catch (CameraAccessException e) {
            return null;
        }

        if (officialCamIds.contains(type)) {
            // An official id is both opened and described by itself.
            return factory.create(type, type);
        }

        // foundMatch records that type was seen, and officialId starts as type, so a direct match
        // opens the camera by its own id.
        boolean foundMatch = false;
        String officialId = type;
        // For example, with official ids "0" and "1", asking for type "2" when logical camera "0"
        // lists physical camera "2" gives create("0", "2"). If no official camera lists "2" but
        // probing reaches id "2", the result is create("2", "2"). Below API 28, hasComponentCamera
        // is false, so only the direct match applies.
        for (Camera2Enumerator.Item item: Camera2Enumerator.allCameras(cameraManager)) {
            if (item.id.equals(type)) {
                foundMatch = true;
            }
            if (item.officiallySupported && item.hasComponentCamera(type)) {
                officialId = item.id;
                foundMatch = true;
                // A direct match does not end the loop, so a later official parent still takes
                // precedence; only such a parent stops the loop.
                break;
            }
        }

        return foundMatch ? factory.create(officialId, type) : null;
    }

    /*
     * This overload is useful when we expect `characteristicsCamId` to be a physical camera id, which
     * is opened through the official camera id
     */
    @Deprecated
    @RequiresApi(api = 24)
    static CameraController findCamera2(Context context, String characteristicsCamId, String cameraId) {
        PackageManager manager = context.getPackageManager();
        if(!manager.hasSystemFeature(FEATURE_CAMERA_ANY)) {
            // Device does not support camera functionality
            return null;
        }

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return null;
        }

        // The ids are not checked against the camera list, and an unreadable characteristics id
        // yields null from create.
        return new CameraConfig2.Factory(cameraManager).create(cameraId, characteristicsCamId);
    }
}
