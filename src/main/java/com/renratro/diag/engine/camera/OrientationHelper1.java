/*
 * Adds a Camera1 preview angle to the shared orientation math.
 */
package com.renratro.diag.engine.camera;

import android.view.Display;

class OrientationHelper1 extends OrientationHelper {
  private final CameraConfig1 cameraConfig;

  OrientationHelper1(CameraConfig1 config) {
    cameraConfig = config;
  }

  @Override
  CameraController getCameraController() {
    return cameraConfig;
  }

  int getPreviewAngle(Display display) {
    // For a front camera with sensor orientation 270 and the display at 0, this gives 360 - 270 =
    // 90. With the display at 90 it gives 360, which clamps to 0.
    return clampAngle(cameraConfig.isFrontFacing()
        ? 360 - ((cameraConfig.getOrientation() + displayAngle(display)) % 360)
        : cameraConfig.getOrientation() - displayAngle(display));
  }
}
