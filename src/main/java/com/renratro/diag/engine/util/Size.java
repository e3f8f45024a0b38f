/*
 * Immutable width and height pair, built from points, camera sizes or camcorder profiles. Sizes
 * are compared by value and tested for containment and matching aspect ratio.
 */
package com.renratro.diag.engine.util;

import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import java.util.Locale;

/**
 * convenient class for getting size of telephony modules
 * such as camera and video sizes + screen size
 */


@SuppressWarnings("unused")
public class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Size fromPoint(Point point) {
        return new Size(point.x, point.y);
    }

    public static Size fromCameraSize(Camera.Size cameraSize) {
        return new Size(cameraSize.width, cameraSize.height);
    }

    public static Size fromCameraSize(android.util.Size cameraSize) {
        return new Size(cameraSize.getWidth(), cameraSize.getHeight());
    }

    public static Size fromCamcorderProfile(CamcorderProfile camcorderProfile){
        return new Size(camcorderProfile.videoFrameWidth,camcorderProfile.videoFrameHeight);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Size)) {
            return false;
        }

        Size otherSize = (Size) other;
        return otherSize.width == this.width && otherSize.height == this.height;
    }

    /**
     * Both dimensions must pass, so 1920x1080 and 1080x1920 are neither larger nor smaller than
     * each other.
     */
    public boolean largerThanOrEqualTo(Size other) {
        return this.width >= other.width && this.height >= other.height;
    }

    public boolean smallerThanOrEqualTo(Size other) {
        return this.width <= other.width && this.height <= other.height;
    }

    public boolean hasSameAspectRatio(Size other) {
        // Cross-multiplies instead of dividing: 1920x1080 against 1280x720 gives 1920*720 =
        // 1080*1280 = 1,382,400, so true; a zero side in other gives false.
        return (other.width > 0) && (other.height > 0) && (this.width * other.height == this.height * other.width);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal sizes hash alike.
        return 2137 * height + width;
    }

    @Override
    public String toString() {
        // The English locale keeps the digits ASCII, e.g. SIZE(640, 480).
        return String.format(Locale.ENGLISH, "SIZE(%d, %d)", width, height);
    }
}
