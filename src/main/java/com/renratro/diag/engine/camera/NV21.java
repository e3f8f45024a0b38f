/*
 * Packs a three-plane YUV_420 Image into one NV21 byte array. The full Y plane comes first, row by
 * row, followed by V and U bytes interleaved at half width and half height. Each read uses the
 * plane's row and pixel strides, which handles padded rows and interleaved chroma buffers.
 */
package com.renratro.diag.engine.camera;

import android.media.Image;

import java.nio.ByteBuffer;

public class NV21 {
  static byte[] convert(final Image image) {
    final int width = image.getWidth();
    final int height = image.getHeight();

    final Image.Plane Y = image.getPlanes()[0];
    final Image.Plane U = image.getPlanes()[1];
    final Image.Plane V = image.getPlanes()[2];

    final int halfWidth = width / 2, halfHeight = height / 2;

    // Full-resolution Y plane followed by two quarter-resolution chroma planes
    final int totalCountThird = halfWidth * halfHeight;
    // For 640x480 this is 307200 luma bytes plus 2 * 76800 chroma bytes, 460800 in all.
    final int totalCount = width * height + totalCountThird * 2;

    final byte[] nv21 = new byte[totalCount];

    int offset = NV21.copy1(Y, width, height, nv21, 0); // Copy Y into buffer

    NV21.interleave2(V, U, halfWidth, halfHeight, nv21, offset); // Copy VU (interleaved) into buffer

    return nv21;
  }

  /**
   * At each position this writes the first plane's byte before the second's, so passing V then U
   * gives NV21's VU order. Both planes are read with the first plane's strides, so they must share
   * the same layout.
   */
  private static int interleave2(final Image.Plane uPlane, final Image.Plane vPlane, final int width, final int height, final byte[] data, int offset) {
    final ByteBuffer uBuffer = uPlane.getBuffer();
    final ByteBuffer vBuffer = vPlane.getBuffer();

    final int rowStride = uPlane.getRowStride();
    final int pixelStride = uPlane.getPixelStride();

    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        final int position = row * rowStride + col * pixelStride;
        data[offset++] = uBuffer.get(position);
        data[offset++] = vBuffer.get(position);
      }
    }
    return offset;
  }

  private static int copy1(Image.Plane plane, final int width, final int height, final byte[] data, int offset) {
    final ByteBuffer buffer = plane.getBuffer();

    final int rowStride = plane.getRowStride();
    final int pixelStride = plane.getPixelStride();

    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        final int position = row * rowStride + col * pixelStride;
        data[offset++] = buffer.get(position);
      }
    }
    return offset;
  }
}
