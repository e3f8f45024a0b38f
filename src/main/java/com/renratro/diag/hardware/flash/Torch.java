/*
 * Finds a camera that faces the requested way and has a flash that can act as a torch, and wraps
 * it in a Torch. On API level M and above it first searches through the camera2 CameraManager. If
 * that search finds nothing, or no CameraManager is available, it uses the legacy Camera API in
 * SAFE. Each search walks all camera ids and keeps one that passes two tests: it has a flash or
 * torch, and its lens facing matches. The match is turned into a MarshmallowTorch or a CameraTorch
 * respectively.
 */
package com.renratro.diag.hardware.flash;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;

import com.renratro.diag.engine.util.ListUtil;
import com.renratro.diag.engine.util.Option;
import com.renratro.diag.engine.util.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Both calls report their outcome as a Result rather than throwing; implementations are the
 * MarshmallowTorch and CameraTorch produced by the searches below.
 */
interface Torch {
  Result<Boolean> turnOn();

  Result<Boolean> turnOff();

  static Option<Torch> front(Context context) {
    return Torch.with(context, false);
  }

  static Option<Torch> rear(Context context) {
    return Torch.with(context, true);
  }

  static Option<Torch> with(Context context, boolean rear) {
    // The camera2 search is only attempted from API level M upward; older devices go straight to
    // the legacy search.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
      if (cameraManager != null) {
        MARSHMALLOW newManager = new MARSHMALLOW(cameraManager);
        // A device whose camera2 listing yields no torch camera on that side still gets a second
        // chance through the legacy API.
        return newManager.findFacing(rear).orElse(() -> SAFE.findFacing(rear));
      }
      return SAFE.findFacing(rear);
    } else {
      return SAFE.findFacing(rear);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  class MARSHMALLOW {
    private final CameraManager cameraManager;

    MARSHMALLOW(CameraManager cameraManagerVal) {
      cameraManager = cameraManagerVal;
    }

    /**
     * The torch check runs first, so the facing check only runs for cameras that report a flash;
     * each check fetches the characteristics separately. The camera2 facing constants differ from
     * the legacy ones, so they are chosen here.
     */
    Option<Torch> findFacing(boolean rear) {
      return ListUtil.first(
              allCameraIdentifiers(),
              id -> hasTorch(id) && sameFacing(id, rear ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT)
      ).map(id -> new MarshmallowTorch(cameraManager, id));
    }

    private List<String> allCameraIdentifiers() {
      try {
        return Arrays.asList(cameraManager.getCameraIdList());
      } catch (CameraAccessException e) {
        return Collections.emptyList();
      }
    }

    private boolean sameFacing(String cameraIdentifier, int expectedFacing) {
      try {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIdentifier);
        Integer integer = characteristics.get(CameraCharacteristics.LENS_FACING);
        // The null check is needed because comparing with an int unboxes the value and a missing
        // key would throw.
        return integer != null && integer == expectedFacing;
      } catch (CameraAccessException e) {
        return false;
      }
    }

    private boolean hasTorch(final String cameraIdentifier) {
      try {
        final CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIdentifier);
        Boolean characteristics = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // An absent FLASH_INFO_AVAILABLE entry counts as no flash.
        return characteristics != null && characteristics;
      } catch (final CameraAccessException cae) {
        return false;
      }
    }
  }

  /**
   * Legacy search, with ids that are integer indices and facing constants from Camera.CameraInfo.
   */
  class SAFE {
    @SuppressWarnings("deprecation")
    static Option<Torch> findFacing(boolean rear) {
      int expectedFacing = rear ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
      return ListUtil.first(allCameraIdentifiers(), id -> hasTorch(id) && sameFacing(id, expectedFacing))
              .map(CameraTorch::new);
    }

    private static List<Integer> allCameraIdentifiers() {
      // Legacy cameras are addressed by index, so the camera count is turned into a list of
      // indices starting at 0.
      int numberOfCameras = Camera.getNumberOfCameras();
      return ListUtil.range(0, numberOfCameras);
    }

    private static boolean hasTorch(int cameraIdentifier) {
      // Opening the camera is the only way to read its parameters; if it cannot be opened, the
      // camera counts as having no torch.
      return AndroidCameraFactory
              .createCamera(cameraIdentifier)
              .map(SAFE::supportedFlashModes)
              .map(flashModes -> flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
              .getOrDefault(false);
    }

    private static boolean sameFacing(int cameraIdentifier, int expectedFacing) {
      try {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIdentifier, info);
        return info.facing == expectedFacing;
      } catch (Exception e) {
        return false;
      }
    }

    private static List<String> supportedFlashModes(Camera camera) {
      List<String> modes = camera.getParameters().getSupportedFlashModes();
      // The camera is released right after its parameters are read, so the probe does not keep it
      // open.
      camera.release();

      // A null list of flash modes means the camera reports none, so it becomes an empty list.
      return modes == null ? new ArrayList<>() : modes;
    }
  }
}
