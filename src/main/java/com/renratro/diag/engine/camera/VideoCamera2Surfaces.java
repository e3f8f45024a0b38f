/*
 * Chooses the recording and preview sizes for one camera and builds the matching surfaces. create
 * first asks BestCamcorderProfile for a profile. With no profile, it picks a capture size from the
 * SurfaceTexture output sizes that fits the sensor aspect ratio on the display, and uses the
 * recorder's fixed encoder settings. The preview size is then picked against the capture size. The
 * holder carries the recorder's input surface, a new preview surface, the prepared recorder and
 * the preview size back to VideoCamera2.
 */
package com.renratro.diag.engine.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.view.Display;
import android.view.Surface;

import com.renratro.diag.engine.util.DisplayUtil;
import com.renratro.diag.engine.util.ListUtil;
import com.renratro.diag.engine.util.Size;
import com.fullstory.instrumentation.InstrumentInjector;

import java.io.File;
import java.util.Arrays;
import java.util.List;

class VideoCamera2Surfaces implements Camera2Surfaces {
    /**
     * The MediaRecorder's input surface; frames the camera sends here are encoded into the
     * recording.
     */
    final Surface captureSurface;
    final Surface previewSurface;
    final VideoRecorder videoRecorder;
    final Size previewSize;

    VideoCamera2Surfaces(Surface captureSurface, Surface previewSurface, VideoRecorder videoRecorder, Size previewSize) {
        this.captureSurface = captureSurface;
        this.previewSurface = previewSurface;
        this.videoRecorder = videoRecorder;
        this.previewSize = previewSize;
    }

    /**
     * Propagates IllegalArgumentException from VideoRecorder.from when the orientation is outside
     * 0 to 359 or preparing fails, and NumberFormatException when characteristicsId is not a
     * decimal integer.
     */
    static VideoCamera2Surfaces create(StreamConfigurationMap outputMapper, SurfaceTexture previewTexture, CameraSize sizeStrategy, Display display, OrientationHelper2 orientationHelper, CameraConfig2 cameraConfig, File recording) {
        final Size displaySize = DisplayUtil.getDisplaySize(display);
        // Candidates are the sizes the camera can output to a SurfaceTexture, in map order,
        // converted to Size.
        final List<Size> sizes = ListUtil.map(
            Arrays.asList(outputMapper.getOutputSizes(SurfaceTexture.class)),
            trackedSize -> Size.fromCameraSize(trackedSize)
        );

        // Used as the recording's orientation hint; it must be 0 to 359 or the recorder factory
        // throws.
        int deviceOrientation = orientationHelper.getVideoPlaybackAngle(display);

        InstrumentInjector.log_e("VCAMERA2-ORIENTATION", "facing   " + ((cameraConfig.cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) ? "front" : "rear"));
        InstrumentInjector.log_e("VCAMERA2-ORIENTATION", "sensor   " + cameraConfig.orientation);
        InstrumentInjector.log_e("VCAMERA2-ORIENTATION", "display  " + OrientationHelper.displayAngle(display));
        InstrumentInjector.log_e("VCAMERA2-ORIENTATION", "recorder " + deviceOrientation);

        // The camera id string is parsed as an int for the profile lookup, alongside the display
        // size.
        CamcorderProfile camcorderProfile = BestCamcorderProfile.get(Integer.parseInt(cameraConfig.characteristicsId), displaySize);

        Size captureSize;
        VideoRecorder videoRecorder;

        // Fallback path: without a profile, the size comes from the display-fit strategy and the
        // recorder uses fixed 30 fps H.264 settings.
        if (camcorderProfile == null) {
            float cameraRatio = cameraConfig.sensorSize.getWidth() / cameraConfig.sensorSize.getHeight();

            CameraSizeAspectRatioFitOnDisplay capturePreferenceStrategy = new CameraSizeAspectRatioFitOnDisplay(display, orientationHelper);
            captureSize = capturePreferenceStrategy.select(sizes, cameraRatio);

            videoRecorder = VideoRecorder.from(
                deviceOrientation,
                recording.getAbsolutePath(),
                captureSize
            );
        } else {
            // Profile path: the capture size is the profile's frame size, and every encoding
            // setting comes from the profile.
            captureSize = new Size(
                camcorderProfile.videoFrameWidth,
                camcorderProfile.videoFrameHeight
            );

            videoRecorder = VideoRecorder.from(
                deviceOrientation,
                recording.getAbsolutePath(),
                camcorderProfile
            );
        }

        // The preview is chosen from the same output sizes with the capture size as reference, so
        // it can differ from the recording size.
        final Size preferredPreview = sizeStrategy.getBestPreviewSizeForVideo(captureSize, sizes);

        final Surface previewSurface = new Surface(previewTexture);
        final Surface recorderSurface = videoRecorder.getSurface();

        return new VideoCamera2Surfaces(recorderSurface, previewSurface, videoRecorder, preferredPreview);
    }

    @Override
    public Surface getCaptureSurface() {
        return captureSurface;
    }

    @Override
    public Surface getPreviewSurface() {
        return previewSurface;
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }
}
