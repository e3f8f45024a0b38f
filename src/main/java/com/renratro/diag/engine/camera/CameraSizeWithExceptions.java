/*
 * Chooses camera sizes, and lets a per-model table, keyed by the upper-cased Build.MODEL, override
 * the choice for the running device. Without an override, preview picks the closest-area size
 * among those within the requested size. Video preview and pictures first keep only sizes within
 * five percent of the requested aspect ratio. Among those they prefer the closest-area size that
 * covers the request, then one that fits inside it. If every step finds nothing, the closest-area
 * size from the full list is returned.
 */
package com.renratro.diag.engine.camera;

import android.os.Build;

import com.renratro.diag.engine.util.ListUtil;
import com.renratro.diag.engine.util.Option;
import com.renratro.diag.engine.util.Size;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraSizeWithExceptions implements CameraSize {
  private final Map<String, Size> previewSizeExceptions = new HashMap<>();
  private final Map<String, Size> pictureSizeExceptions = new HashMap<>();

  /**
   * Lookups upper-case Build.MODEL, but keys are stored as given, so a model must be registered in
   * upper case to match.
   */
  public void addPreviewSizeException(String buildModel, Size size) {
    previewSizeExceptions.put(buildModel, size);
  }

  public void addPictureSizeException(String buildModel, Size size) {
    pictureSizeExceptions.put(buildModel, size);
  }

  /**
   * Entries from ex replace any existing entries for the same model.
   */
  public void addExceptionsFrom(CameraSizeWithExceptions ex) {
    previewSizeExceptions.putAll(ex.previewSizeExceptions);
    pictureSizeExceptions.putAll(ex.pictureSizeExceptions);
  }

  @Override
  public Size getBestPreviewSize(Size dsize, List<Size> sizes) {
    return getHardcodedSize(previewSizeExceptions)
        .orElse(() -> getLargestThatFits(dsize, sizes))
        .getOrElse(() -> SAFE_DEFAULT(dsize, sizes));
  }

  @Override
  public Size getBestPreviewSizeForVideo(Size aspect, List<Size> sizes) {
    return getHardcodedSize(previewSizeExceptions)
        .orElse(() -> {
          List<Size> filtered = ListUtil.filter(sizes, size -> closeEnoughAspectRatio(size, aspect));
          return getSmallestThatCovers(aspect, filtered)
              .orElse(() -> getLargestThatFits(aspect, filtered));
        }).getOrElse(() -> SAFE_DEFAULT(aspect, sizes));
  }

  @Override
  public Size getBestPictureSize(Size aspect, List<Size> sizes) {
    return getHardcodedSize(pictureSizeExceptions)
        .orElse(() -> {
          List<Size> filtered = ListUtil.filter(sizes, size -> closeEnoughAspectRatio(size, aspect));
          return getSmallestThatCovers(aspect, filtered).orElse(() -> getLargestThatFits(aspect, filtered));
        })
        .getOrElse(() -> SAFE_DEFAULT(aspect, sizes));
  }

  private Size SAFE_DEFAULT(Size a, List<Size> sizes) {
    return getClosestAreaSize(sizes, a);
  }

  private Option<Size> getLargestThatFits(Size max, List<Size> sizes) {
    List<Size> filtered = ListUtil.filter(sizes, size -> size.smallerThanOrEqualTo(max));
    return filtered.isEmpty() ? Option.none() : Option.some(getClosestAreaSize(filtered, max));
  }

  private Option<Size> getSmallestThatCovers(Size min, List<Size> sizes) {
    List<Size> filtered = ListUtil.filter(sizes, size -> size.largerThanOrEqualTo(min));
    return filtered.isEmpty() ? Option.none() : Option.some(getClosestAreaSize(filtered, min));
  }

  /**
   * Compares the two ratios by cross-multiplying. 1920x1080 against 16x9 gives 17280 both ways and
   * passes. 640x480 against 16x9 gives 7680 and 5760, a gap above 5% of 7680 (384), so it fails.
   */
  private boolean closeEnoughAspectRatio(Size one, Size two) {
    int aspect1 = one.height * two.width;
    int aspect2 = two.height * one.width;
    return Math.abs(aspect1 - aspect2) < aspect1 * 0.05;
  }

  /**
   * Sorts the given list in place by distance from match's area and returns the head, so the
   * caller's list ends up reordered. The list must not be empty.
   */
  private Size getClosestAreaSize(List<Size> sizes, Size match) {
    final int matchingSize = match.width * match.height;
    Collections.sort(
        sizes,
        (a, b) -> {
          int shapeA = Math.abs(a.height * a.width - matchingSize);
          int shapeB = Math.abs(b.height * b.width - matchingSize);
          return (shapeA - shapeB);
        });
    return sizes.get(0);
  }

  private Option<Size> getHardcodedSize(Map<String, Size> hardcodedSizes) {
    return Option.fromNullable(hardcodedSizes.get(Build.MODEL.toUpperCase()));
  }
}
