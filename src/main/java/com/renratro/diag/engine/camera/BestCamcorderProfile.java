package com.renratro.diag.engine.camera;

import android.media.CamcorderProfile;

import com.renratro.diag.engine.util.Size;

/**
 * Picks the highest quality camcorder profile a camera has, or null when it has none.
 */
final class BestCamcorderProfile {
    /**
     * Ordered from highest quality down; the first usable entry is returned.
     */
    private static final int[] QUALITIES = {
            CamcorderProfile.QUALITY_2160P,
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_CIF,
            CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_QCIF
    };

    private BestCamcorderProfile() {
    }

    static CamcorderProfile get(int cameraId) {
        return get(cameraId, null);
    }

    /**
     * With a display size, profiles whose frame is larger than the display are passed over.
     */
    static CamcorderProfile get(int cameraId, Size displaySize) {
        for (int quality : QUALITIES) {
            try {
                // Checked first so get is only asked for listed qualities; any RuntimeException
                // still moves on to the next quality.
                if (!CamcorderProfile.hasProfile(cameraId, quality))
                    continue;
                CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);
                if (profile != null && (displaySize == null
                        || new Size(profile.videoFrameWidth, profile.videoFrameHeight).smallerThanOrEqualTo(displaySize)))
                    return profile;
            } catch (RuntimeException ignored) {
                // A quality the camera cannot describe is skipped.
            }
        }
        // Null when no quality exists or none fits the display, so callers must check for it.
        return null;
    }
}
