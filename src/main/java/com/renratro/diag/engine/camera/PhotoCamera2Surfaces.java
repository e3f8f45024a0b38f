/*
 * Chooses the preview size and the picture size from the sizes the camera reports, then creates
 * the ImageReader and the preview Surface that a capture session uses. For the raw format, the
 * preview is matched to the physical sensor's aspect ratio. For other formats it is fitted to the
 * display size. The picture size is then chosen relative to the preview, and the resulting
 * surfaces, reader and preview size are kept as immutable fields.
 */
package com.renratro.diag.engine.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;

import com.renratro.diag.engine.util.DisplayUtil;
import com.renratro.diag.engine.util.ListUtil;
import com.renratro.diag.engine.util.Size;

import java.util.Arrays;
import java.util.List;

class PhotoCamera2Surfaces implements Camera2Surfaces {

    private final Surface captureSurface;
    private final Surface previewSurface;
    private final Size previewSize;
    private final ImageReader reader;

    PhotoCamera2Surfaces(Surface captureSurface, Surface previewSurface, Size previewSize, ImageReader reader) {
        this.captureSurface = captureSurface;
        this.previewSurface = previewSurface;
        this.previewSize = previewSize;
        this.reader = reader;
    }

    static PhotoCamera2Surfaces create(StreamConfigurationMap configurationMap,
                                SurfaceTexture previewTexture,
                                CameraSize cameraSize,
                                Display display,
                                CaptureFormat captureFormat,
                                SizeF sensorSize,
                                OrientationHelper2 orientationHelper) {

        // The same image format selects the picture sizes and configures the reader, so the reader
        // only receives a size the camera can produce in that format.
        int imageFormat = captureFormat.toImageFormat();
        android.util.Size[] previewSizes = configurationMap.getOutputSizes(SurfaceTexture.class);
        android.util.Size[] pictureSizes = configurationMap.getOutputSizes(imageFormat);
        Size previewSize;
        if (captureFormat == CaptureFormat.raw) {
            // Float division of the physical sensor dimensions; for example, a 6.4 × 4.8 mm sensor
            // gives 1.333.
            float imageSensorAspectRatio = sensorSize.getWidth() / sensorSize.getHeight();
            List<Size> sizes = ListUtil.map(Arrays.asList(previewSizes), Size::fromCameraSize);
            CameraSizeAspectRatioFitOnDisplay cameraSize2 = new CameraSizeAspectRatioFitOnDisplay(display, orientationHelper);
            previewSize = cameraSize2.select(sizes, imageSensorAspectRatio);
        } else {
            previewSize = cameraSize.getBestPreviewSize(
                    DisplayUtil.getDisplaySize(display),
                    ListUtil.map(Arrays.asList(previewSizes), Size::fromCameraSize));
        }
        // The picture size is chosen from the preview size rather than the display size, which
        // keeps the still frame consistent with what the preview showed.
        Size pictureSize = cameraSize.getBestPictureSize(
                previewSize,
                ListUtil.map(Arrays.asList(pictureSizes), Size::fromCameraSize));

        // With maxImages set to 1, only one image can be acquired at a time, and it must be closed
        // before the next one arrives.
        ImageReader reader =  ImageReader.newInstance(
                pictureSize.width,
                pictureSize.height,
                imageFormat,
                1);

        Surface captureSurface = reader.getSurface();
        Surface previewSurface = new Surface(previewTexture);
        return new PhotoCamera2Surfaces(captureSurface, previewSurface, previewSize, reader);
    }

    public Surface getCaptureSurface() {
        return captureSurface;
    }

    public Surface getPreviewSurface() {
        return previewSurface;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public ImageReader getReader() {
        return reader;
    }
}
