/*
 * Shared angle math for camera orientation. It turns the display rotation into degrees and
 * combines it with the controller's sensor orientation, adding for front-facing cameras and
 * subtracting for back-facing ones.
 */
package com.renratro.diag.engine.camera;

import android.view.Display;
import android.view.Surface;

abstract class OrientationHelper {
  static int clampAngle(int a) {
    // Brings any int into 0..359: -90 becomes 270 and 450 becomes 90.
    return ((a %= 360) + 360) % 360;
  }

  abstract CameraController getCameraController();

  static int displayAngle(Display display) {
    final int rotation = display.getRotation();
    switch (rotation) {
      case Surface.ROTATION_0:
        return 0;
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
    }
    return 0;
  }

  int getVideoPlaybackAngle(Display display) {
    return clampAngle(getCameraController().isFrontFacing()
        ? getCameraController().getOrientation() + displayAngle(display)
        : getCameraController().getOrientation() - displayAngle(display));
  }
}
