/*
 * Strategy for choosing preview, video preview and still picture sizes from the sizes a camera
 * supports.
 */
package com.renratro.diag.engine.camera;

import com.renratro.diag.engine.util.Size;

import java.util.List;

public interface CameraSize {
  Size getBestPreviewSize(Size maxRequized, List<Size> sizes);

  Size getBestPreviewSizeForVideo(Size dsize, List<Size> sizes);

  Size getBestPictureSize(Size dsize, List<Size> sizes);
}
