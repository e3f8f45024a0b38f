/*
 * Each nested class turns one camera Image format into a Bitmap by producing encoded bytes and
 * passing them to decode. Raw sensor data is written as DNG, a JPEG plane is used as it is, and
 * YUV_420_888 is converted to NV21 and recompressed as JPEG. Only the raw path uses the capture
 * result.
 */
package com.renratro.diag.engine.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns a captured image of one format into a bitmap.
 */
interface BitmapExtractor {
    Bitmap getBitmap(Image image, CaptureResult result) throws IOException;

    static Bitmap decode(byte[] bytes) {
        // BitmapFactory returns null when the bytes cannot be decoded, so every extractor can
        // return null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Writes the raw sensor data as DNG, which BitmapFactory decodes.
     */
    class FromRaw implements BitmapExtractor {
        private final CameraCharacteristics characteristics;

        FromRaw(CameraCharacteristics characteristics) {
            this.characteristics = characteristics;
        }

        @Override
        public Bitmap getBitmap(Image image, CaptureResult result) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // try-with-resources closes the DngCreator once the image is written, even when
            // writeImage throws.
            try (DngCreator dng = new DngCreator(characteristics, result)) {
                dng.writeImage(out, image);
            }
            return decode(out.toByteArray());
        }
    }

    class FromJpeg implements BitmapExtractor {
        @Override
        public Bitmap getBitmap(Image image, CaptureResult result) {
            // A JPEG image has a single plane holding the whole file; remaining() sizes the copy
            // to the bytes still in the buffer.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return decode(bytes);
        }
    }

    class FromYUV_420_888 implements BitmapExtractor {
        @Override
        public Bitmap getBitmap(Image image, CaptureResult result) {
            YuvImage yuv = new YuvImage(NV21.convert(image), ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The rectangle spans the whole frame and 100 is the top JPEG quality, so the round
            // trip crops nothing.
            yuv.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, out);
            return decode(out.toByteArray());
        }
    }
}
