/*
 * Picks a camera size in two steps. First it keeps only the sizes whose width-to-height ratio is
 * nearest a target. Then it takes the first of those that is narrower than the display edge lying
 * along the camera's width, which depends on the playback angle from OrientationHelper2. When no
 * size qualifies, the last size of the source list is used, so the source must not be empty.
 */
package com.renratro.diag.engine.camera;

import android.util.DisplayMetrics;
import android.view.Display;

import com.renratro.diag.engine.util.ListUtil;
import com.renratro.diag.engine.util.Option;
import com.renratro.diag.engine.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CameraSizeAspectRatioFitOnDisplay {
  private final Display display;
  private final OrientationHelper2 orientationHelper;

  CameraSizeAspectRatioFitOnDisplay(Display display, OrientationHelper2 orientationHelper) {
    this.display = display;
    this.orientationHelper = orientationHelper;
  }

  Size select(List<Size> source, float aspectRatio) {
    return bestFitForDisplay(getSizesCloseToAspectRatio(source, aspectRatio))
        .getOrElse(() -> source.get(source.size() - 1));
  }

  private Option<Size> bestFitForDisplay(List<Size> sizes) {
    DisplayMetrics metrics = new DisplayMetrics();
    display.getRealMetrics(metrics);
    int displayAngle = orientationHelper.getVideoPlaybackAngle(display);
    int displaySize =
        displayAngle == 90 || displayAngle == 270 ? metrics.heightPixels : metrics.widthPixels;
    return ListUtil.first(sizes, x -> x.width < displaySize);
  }

  /**
   * Sizes are grouped by exact float ratio, and on a tie the first ratio seen is kept. For a
   * target of 1.78 with 1920x1080, 1280x720 and 640x480, the 16:9 group of the first two wins.
   */
  private List<Size> getSizesCloseToAspectRatio(List<Size> source, float aspectRatio) {
    float bestFit = 0;
    float bestFitRatio = Float.MAX_VALUE;
    Map<Float, List<Size>> aspectRatios = new HashMap<>();
    for (Size option : source) {
      float ratio = 1f * option.width / option.height;
      List<Size> group = aspectRatios.get(ratio);
      if (group == null) {
        group = new ArrayList<>();
        aspectRatios.put(ratio, group);
      }
      group.add(option);

      float ratioDifference = Math.abs(ratio - aspectRatio);
      if (ratioDifference < bestFitRatio) {
        bestFit = ratio;
        bestFitRatio = ratioDifference;
      }
    }
    List<Size> sizes = aspectRatios.get(bestFit);
    return sizes == null ? Collections.emptyList() : sizes;
  }
}
