/*
 * Lists the device's cameras by probing ids "0", "1", "2" and so on with getCameraCharacteristics.
 * It stops at the first id whose lookup or Item construction throws, so an id after a gap in the
 * numbering is never visited. Each camera found becomes an Item that records whether its id also
 * appears in the official id list, its facing, flash, output format names, angle of view and, from
 * API 28, its physical component ids. ItemCache holds the next id to probe and at most one loaded
 * Item, and Camera2Iterator loads in hasNext and hands the item out in next. All iterators made
 * from one allCameras result share that cache, so a second pass continues after the ids the first
 * pass consumed.
 */
package com.renratro.diag.engine.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.SizeF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import static java.lang.Math.atan2;
import static java.lang.Math.round;
import static java.lang.Math.toDegrees;

class Camera2Enumerator {

    static class Item {
        final String id;
        final boolean officiallySupported;
        final boolean facingFront;
        final boolean hasFlash;
        final CameraCharacteristics characteristics;
        /**
         * Format names in the order getOutputFormats returns them, with an unknown format given as
         * its decimal value.
         */
        final List<String> supportedOutputs;
        /**
         * Whole degrees across the sensor width at the first listed focal length.
         */
        final long horizontalAngleOfView;

        Item(String cameraId, boolean officiallySupported, CameraCharacteristics characteristics) {
            this.id = cameraId;
            this.officiallySupported = officiallySupported;
            this.characteristics = characteristics;
            // The Integer from LENS_FACING is unboxed for the comparison, so a camera without that
            // key throws here, and ItemCache.load treats that as the end of the list.
            this.facingFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
            this.hasFlash = Objects.requireNonNull(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
            this.supportedOutputs = formatSupportedOutputs(characteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputFormats()
            );

            float[] availableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            // The angle is twice atan2(half width, focal length) in degrees, rounded; a 6.4 mm
            // wide sensor with a 4.0 mm lens gives atan2(3.2, 4.0) ≈ 38.66°, doubled to 77.3° and
            // stored as 77.
            double sensorHalfWidth = getSensorSize().getWidth() / 2.0;
            double verticalAngleRad = atan2(sensorHalfWidth, availableFocalLengths[0]);
            double verticalAngle = toDegrees(verticalAngleRad) * 2.0;
            this.horizontalAngleOfView = round(verticalAngle);
        }

        boolean hasComponentCamera(String cameraId) {
            // getPhysicalCameraIds exists only from API 28, so older devices report false.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && characteristics.getPhysicalCameraIds().contains(cameraId);
        }

        Set<String> componentCameras() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? characteristics.getPhysicalCameraIds()
                    : Collections.emptySet();
        }

        private SizeF getSensorSize() {
            return Objects.requireNonNull(characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
        }

        private static List<String> formatSupportedOutputs(int[] formats) {
            List<String> formatNames = new ArrayList<>();
            for (int format : formats) {
                formatNames.add(outputFormatName(format));
            }
            return formatNames;
        }

        private static String outputFormatName(int format) {
            switch(format) {
                case ImageFormat.DEPTH16: return "depth16";
                case ImageFormat.DEPTH_JPEG: return "depth_jpeg";
                case ImageFormat.FLEX_RGBA_8888: return "flex_rgba_888";
                case ImageFormat.FLEX_RGB_888: return "flex_rgb_888";
                case ImageFormat.HEIC: return "heic";
                case ImageFormat.JPEG: return "jpeg";
                case ImageFormat.NV16: return "nv16";
                case ImageFormat.NV21: return "nv21";
                case ImageFormat.PRIVATE: return "private";
                case ImageFormat.RAW10: return "raw_10";
                case ImageFormat.RAW12: return "raw_12";
                case ImageFormat.RAW_PRIVATE: return "raw_private";
                case ImageFormat.RAW_SENSOR: return "raw";
                case ImageFormat.Y8: return "y8";
                case ImageFormat.YUV_420_888: return "yuv_420_888";
                case ImageFormat.YUV_422_888: return "yuv_422_888";
                case ImageFormat.YUV_444_888: return "yuv_444_888";
                case ImageFormat.YV12: return "yv12";
                case ImageFormat.YUY2: return "yuv2";

                // Unknown formats are reported by their numeric id
                default: return Integer.toString(format);
            }
        }
    }

    /**
     * Lookahead buffer behind Camera2Iterator: nextCameraId is the next numeric id to probe, and
     * item is a probed camera not yet handed out.
     */
    private static class ItemCache {
        private final CameraManager manager;
        private final List<String> officiallySupportedCameras;
        private int nextCameraId = 0;
        private Item item = null;

        ItemCache(CameraManager manager) {
            this.manager = manager;
            List<String> cameras;
            // If the official id list cannot be read, it becomes empty; every probed camera is
            // then marked as not officially supported, and probing still goes on.
            try {
                cameras = Arrays.asList(manager.getCameraIdList());
            } catch (Exception e) {
                cameras = Collections.emptyList();
            }
            officiallySupportedCameras = cameras;
        }

        private boolean isLoaded() {
            return item != null;
        }

        private Item unload() throws NoSuchElementException {
            Item i = this.item;
            // Thrown when load found no camera, which gives Camera2Iterator.next the
            // NoSuchElementException the Iterator contract expects at the end.
            if (i == null)
                throw new NoSuchElementException("Cannot unload an empty cache");

            this.item = null;
            return i;
        }

        private boolean load() {
            try {
                String id = Integer.toString(nextCameraId);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                boolean supported = officiallySupportedCameras.contains(id);
                this.item = new Item(id, supported, characteristics);
                // The id advances only after a successful load, so after a failure each later call
                // probes the same id again.
                nextCameraId++;
                return true;
            } catch (Exception e) {
                this.item = null;
                return false;
            }
        }
    }

    private static class Camera2Iterator implements Iterator<Item> {
        private final ItemCache cache;

        public Camera2Iterator(ItemCache cache) {
            this.cache = cache;
        }

        /**
         * Loads only when nothing is held, so repeated hasNext calls before next do not skip a
         * camera.
         */
        @Override public boolean hasNext() {
            return cache.isLoaded() || cache.load();
        }

        /**
         * Works without a prior hasNext because it loads on demand, and unload throws if no camera
         * remained.
         */
        @Override public Item next() {
            if (!cache.isLoaded())
                cache.load();

            return cache.unload();
        }
    }

    /**
     * The cache is created once here, not once per iterator.
     */
    static Iterable<Item> allCameras(CameraManager manager) {
        ItemCache cache = new ItemCache(manager);
        return () -> new Camera2Iterator(cache);
    }
}
