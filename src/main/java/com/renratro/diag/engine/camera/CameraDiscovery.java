/*
 * Finds a camera matching a sensor position and an index among the cameras at that position, and
 * returns it as a Result. On Lollipop and later, cameras are listed through Camera2, and before
 * that through the older Camera API. Listing first checks package features and fails early on a
 * device that reports no camera. findCamera uses whichever API the platform supports.
 * findCameraSafe tries Camera2 first, rejects legacy-level devices and falls back to a Camera1
 * lookup on any failure. Every lookup filters by position before indexing, so the number counts
 * only cameras facing the same way.
 */
package com.renratro.diag.engine.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.renratro.diag.engine.util.ListUtil;
import com.renratro.diag.engine.util.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CameraDiscovery {
  private final Context context;

  private CameraDiscovery(Context context) {
    this.context = context;
  }

  static CameraDiscovery with(Context context) {
    return new CameraDiscovery(context);
  }

  /**
   * camera indexes the filtered list, not device ids. With one back camera and two front cameras,
   * front index 1 is the second front camera and front index 2 fails. The index must be
   * non-negative.
   */
  Result<CameraController> findCamera(InputSensorPosition position, int camera) {
    return enumerateCameras()
        .map(x -> ListUtil.filter(x, y -> y.samePositionAs(position)))
        .flatMap(
            x ->
                camera < x.size()
                    ? Result.success(x.get(camera))
                    : Result.failure("No camera with number " + camera));
  }

  private Result<? extends List<? extends CameraController>> enumerateCameras() {
    if (!hasCamera(context.getPackageManager())) {
      return Result.failure("No cameras on this device");
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      return enumerateCamera2();

    return enumerateCamera1();
  }

  /**
   * FEATURE_CAMERA stands only for a rear camera, so a front camera, or any other, counts too.
   */
  static boolean hasCamera(PackageManager packageManager) {
    return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
        || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
  }

  /**
   * Camera1 ids are the integers 0 to getNumberOfCameras() - 1. Each config keeps its id together
   * with the facing and sensor orientation read from CameraInfo.
   */
  private Result<List<CameraConfig1>> enumerateCamera1() {
    int numberOfCameras = Camera.getNumberOfCameras();
    List<CameraConfig1> cameras = new ArrayList<>();

    for (int i = 0; i < numberOfCameras; i++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(i, info);
      cameras.add(new CameraConfig1(i, info.facing, info.orientation));
    }

    return Result.success(cameras);
  }

  /**
   * A CameraAccessException thrown while listing ids is wrapped and returned as a failure instead
   * of propagating.
   */
  private Result<List<CameraConfig2>> enumerateCamera2() {
    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    if (manager == null)
      return Result.failure("Cannot instantiate camera manager for Camera2 API");

    CameraConfig2.Factory factory = new CameraConfig2.Factory(manager);
    try {
      List<String> names = Arrays.asList(manager.getCameraIdList());
      return Result.success(ListUtil.compactMap(names, factory::create));
    } catch (CameraAccessException e) {
      return Result.failure(new RuntimeException(e));
    }
  }

  // Prefers a non-legacy Camera2 device and falls back to the Camera1 API
  Result<CameraController> findCameraSafe(InputSensorPosition position, int camera) {
    // Any failure from the Camera2 path triggers the Camera1 lookup with the same arguments: no
    // manager, an access error, a missing index or a legacy device.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      return findNonLegacyCamera2(position, camera)
          .recover(x -> findCamera1(position, camera));
    return findCamera1(position, camera);
  }

  private Result<CameraController> findNonLegacyCamera2(InputSensorPosition position, int camera) {
    return findCamera2(position, camera).flatMap(x -> {
      if (x.legacy)
        return Result.failure("Camera 2 with number " + camera + " is legacy");
      return Result.success(x);
    });
  }

  private Result<CameraConfig2> findCamera2(InputSensorPosition position, int camera) {
    return enumerateCamera2()
        .map(x -> ListUtil.filter(x, y -> y.samePositionAs(position)))
        .flatMap(
            x ->
                camera < x.size()
                    ? Result.success(x.get(camera))
                    : Result.failure("No camera 2 with number " + camera));
  }

  private Result<CameraController> findCamera1(InputSensorPosition position, int camera) {
    return enumerateCamera1()
        .map(x -> ListUtil.filter(x, y -> y.samePositionAs(position)))
        .flatMap(
            x ->
                camera < x.size()
                    ? Result.success(x.get(camera))
                    : Result.failure("No camera 1 with number " + camera));
  }

}
