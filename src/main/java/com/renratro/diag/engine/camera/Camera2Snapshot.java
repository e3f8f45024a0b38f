/*
 * Takes one still picture on an already configured camera session. takePicture attaches a listener
 * to the still camera's ImageReader, plays the shutter sound and submits a single capture. When
 * the capture completes, a worker thread waits for the reader's image, turns it into an
 * orientation-corrected Bitmap and posts the Result back to the background handler. The stored
 * action detaches the reader listener before passing on a result. Each takePicture call replaces
 * the stored action and timeout, so a call made while an earlier capture is pending redirects that
 * capture's result to the new action.
 */
package com.renratro.diag.engine.camera;

import android.graphics.Bitmap;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.statistic.DiagLogger;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class Camera2Snapshot {
    private final Handler mBackgroundHandler;
    private final BitmapExtractor extractor;
    private final BitmapOrientation orientation;
    private final PhotoCamera2.StillCamera stillCamera;

    private final ImageReaderListener imageReaderListener = new ImageReaderListener();
    private Action1<Result<Bitmap>> action;
    /**
     * Milliseconds the worker waits for an image, overwritten by every takePicture call.
     */
    private int imageReaderTimeoutMs = 3000;

    Camera2Snapshot(PhotoCamera2.StillCamera stillCamera, BitmapExtractor bitmapExtractor, BitmapOrientation bitmapOrientation, Handler bgHandler) {
        this.stillCamera = stillCamera;
        mBackgroundHandler = bgHandler;
        extractor = bitmapExtractor;
        orientation = bitmapOrientation;
    }

    void takePicture(Action1<Result<Bitmap>> action, int imageReaderTimeoutMs) {
        this.imageReaderTimeoutMs = imageReaderTimeoutMs;
        // Wrapping the caller's action clears the reader listener first, so images that arrive
        // after delivery are no longer queued.
        this.action = x -> {
            stillCamera.reader.setOnImageAvailableListener(null, null);
            action.execute(x);
        };
        stillCamera.soundPlayer.playShutterSound();
        stillCamera.reader.setOnImageAvailableListener(imageReaderListener, mBackgroundHandler);

        try {
            CaptureRequest request = stillCamera.snapshotRequestBuilder();
            WaitResultForRequest listener = new WaitResultForRequest(request, onStillCaptured);
            stillCamera.session.capture(request, listener, mBackgroundHandler);
        } catch (Exception e) {
            action.execute(Result.failure("Failed to take a picture"));
            DiagLogger.throwable(e);
        }
    }

    private final WaitResultForRequest.Listener onStillCaptured = new WaitResultForRequest.Listener() {
        @Override public void success(CaptureResult captureResult) {
            // Wait for the image and extract the bitmap on a separate thread, then deliver the result on the
            // background handler.
            new Thread(() -> {
                Result<Bitmap> processed;
                try {
                    // Waiting here rather than on mBackgroundHandler matters because
                    // onImageAvailable is posted to that handler; blocking it would hold the image
                    // back until the wait timed out.
                    processed = imageReaderListener
                            .waitForImage(imageReaderTimeoutMs, TimeUnit.MILLISECONDS)
                            .map(image -> {
                                try {
                                    return postProcessImage(image, captureResult);
                                } finally {
                                    // Closing in finally releases the reader's buffer even when
                                    // extraction or rotation throws.
                                    image.close();
                                }
                            });
                } catch (RuntimeException e) {
                    // Covers the RuntimeException that extractBitmap wraps around an IOException,
                    // as well as any other unchecked failure, and turns it into a failure Result.
                    DiagLogger.throwable(e);
                    processed = Result.failure("Failed to process image");
                }
                final Result<Bitmap> imgResult = processed;

                mBackgroundHandler.post(() -> {
                    action.execute(imgResult);
                });
            }).start();
        }

        @Override public void failure(CaptureFailure captureFailure) {
            // Delivered straight away on the capture callback's thread, without waiting for an
            // image.
            action.execute(Result.failure("Capture failed: " + captureFailure.getReason()));
        }
    };

    private Bitmap postProcessImage(Image image, CaptureResult captureResult) {
        // The bitmap is extracted first and then rotated by BitmapOrientation.
        return orientation.fixOrientation(extractBitmap(image, captureResult));
    }

    private Bitmap extractBitmap(Image image, CaptureResult captureResult) {
        try {
            return extractor.getBitmap(image, captureResult);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static class ImageReaderListener implements ImageReader.OnImageAvailableListener {
        private final BlockingQueue<Image> queue = new LinkedBlockingQueue<>();

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Each available-image event queues the newest image from the reader; the queue has no
            // bound.
            queue.add(reader.acquireLatestImage());
        }

        Result<Image> waitForImage(long timeout, TimeUnit timeUnit) {
            try {
                // Returns a failure Result when the timeout passes with no image queued (3000 ms
                // by default) or when the waiting thread is interrupted.
                Image image = queue.poll(timeout, timeUnit);
                return image != null
                        ? Result.success(image)
                        : Result.failure("Timeout while waiting for image.");
            } catch (InterruptedException e) {
                return Result.failure("Interrupted while waiting for image.");
            }
        }
    }
}
