/*
 * Supplies a Camera2 configuration to the shared orientation math, with no extra angle logic.
 */
package com.renratro.diag.engine.camera;

class OrientationHelper2 extends OrientationHelper {
  private final CameraConfig2 cameraConfig;

  OrientationHelper2(CameraConfig2 config) {
    cameraConfig = config;
  }

  @Override
  CameraController getCameraController() {
    return cameraConfig;
  }
}
