/*
 * Capture output formats, each mapped by toImageFormat to the matching
 * android.graphics.ImageFormat constant.
 */
package com.renratro.diag.engine.camera;

import android.graphics.ImageFormat;

public enum CaptureFormat {
  jpeg,

  raw,

  yuv_420_888;

  int toImageFormat() {
    switch (this) {
      case jpeg:
        return ImageFormat.JPEG;
      case raw:
        return ImageFormat.RAW_SENSOR;
      case yuv_420_888:
        return ImageFormat.YUV_420_888;
      default:
        return 0;
    }
  }
}
