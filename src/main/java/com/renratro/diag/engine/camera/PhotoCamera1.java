/*
 * Still-photo controller built on the older Camera API through the Camera1 base class, showing its
 * preview in an auto-fitting texture view. startFeed waits for the view's surface texture and
 * opens the camera on it, starting the background thread only if opening succeeds. stopFeed closes
 * the camera before stopping that thread. A snapshot autofocuses, plays the shutter sound and
 * takes a JPEG on the background handler, then returns it decoded and rotated. Camera parameters
 * pair a display-fitting preview size with a matching picture size and a flash mode.
 */
package com.renratro.diag.engine.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Display;
import android.view.View;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.DisplayUtil;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.engine.util.Size;
import com.renratro.diag.statistic.DiagLogger;
import com.fullstory.instrumentation.InstrumentInjector;

import java.lang.ref.WeakReference;

class PhotoCamera1 extends Camera1 implements StillCaptureController {
  private final FlashUsage flashUsage;
  private final boolean mirrorOutput;

  PhotoCamera1(Context context, CameraConfig1 config, boolean mirror, CameraSound cameraSound, CameraSize cameraSize, FlashUsage flashUsage) {
    super(config);
    soundPlayer = cameraSound;
    this.cameraSize = cameraSize;
    mirrorOutput = mirror;
    this.flashUsage = flashUsage;
    mTextureView = new AutoFitCameraView(context);
    InstrumentInjector.log_e("ANDROIDCAMERA", "CAMERA1");

  }

  @Override
  public View getPreviewView() {
    return mTextureView;
  }


  @Override
  public void startFeed(final Display display, final Action1<Result<Boolean>> onDone) {
    // Runs once the surface texture is available, and passes the result of opening, success or
    // failure, to onDone.
    final Action1<SurfaceTexture> observableSurfaceTexture = surface -> {
      final Result<Boolean> result = openCamera(surface, display).onSuccess(flag -> startBackgroundThread());
      onDone.execute(result);
    };
    mTextureView.setSurfaceTextureListener(new Camera1.PreviewTextureListener(observableSurfaceTexture, new WeakReference<> (this)));
  }

  @Override
  public void stopFeed() {
    closeCamera();
    stopBackgroundThread();
  }

  @Override
  public void snapshot(Action1<Result<Bitmap>> onDone) {
    // The focus outcome is ignored: capture goes ahead after the autofocus callback whether or not
    // focus succeeded.
    mCamera.autoFocus((boolean success, Camera camera) -> autoFocusOp(onDone));
  }

  private void autoFocusOp(Action1<Result<Bitmap>> onDone) {
    soundPlayer.playShutterSound();
    // takePicture's third callback receives the JPEG bytes, which are decoded and transformed
    // before onDone gets them.
    mBackgroundHandler.post(() -> mCamera.takePicture(null,null, (byte[] data, Camera camera) -> onDone.execute(Result.success(takePictureOp(data)))));
  }

  @Override
  protected String getFocusMode() {
    return getBestFocusMode(mCamera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
  }

  @Override
  protected Camera.Parameters getCameraParam(Camera.CameraInfo camInfo, Display display) {
    Camera.Parameters params = mCamera.getParameters();
    Size displaySize = DisplayUtil.getDisplaySize(display);
    Size fittingPreviewSize = getBestPreviewSize(cameraSize, params, displaySize);
    Size previewAspectRatio = getBestPictureSize(cameraSize, params, fittingPreviewSize);
    setFlashModeForUsage(params);
    params.setPreviewSize(fittingPreviewSize.width, fittingPreviewSize.height);
    try {
      params.setPictureSize(previewAspectRatio.width, previewAspectRatio.height);
    } catch (RuntimeException e) {
      DiagLogger.throwable(e);
    }
    // In portrait, the view's aspect ratio takes the preview height as its width and the preview
    // width as its height.
    if (DisplayUtil.isDisplayLandscape(display)) {
      mTextureView.setAspectRatioFactor(fittingPreviewSize.width, fittingPreviewSize.height);
    } else {
      mTextureView.setAspectRatioFactor(fittingPreviewSize.height, fittingPreviewSize.width);
    }
    return params;
  }

  private void setFlashModeForUsage(Camera.Parameters params) {
    String mode;
    // previewAndCapture keeps the torch on during preview, onlyCapture fires the flash at capture
    // time, and any other usage turns the flash off.
    switch (flashUsage) {
      case previewAndCapture:
        mode = Camera.Parameters.FLASH_MODE_TORCH;
        break;
      case onlyCapture:
        mode = Camera.Parameters.FLASH_MODE_ON;
        break;
      default:
        mode = Camera.Parameters.FLASH_MODE_OFF;
    }
    setFlashMode(params, mode);
  }

  private Bitmap takePictureOp(byte[] data) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    Matrix matrix = new Matrix();
    // With mirroring, a back camera is flipped vertically and a front camera horizontally before
    // rotating by previewAngle. Without mirroring, a front camera turns an extra 180 degrees, so a
    // previewAngle of 90 becomes 270.
    if (mirrorOutput) {
      if (cameraConfig.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        matrix.preScale(1.0f, -1.0f);
      } else {
        matrix.preScale(-1.0f, 1.0f);
      }
      matrix.postRotate(previewAngle);
    } else {
      if (cameraConfig.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        matrix.postRotate(previewAngle);
      } else {
        matrix.postRotate((previewAngle + 180) % 360);
      }
    }

    Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    // createBitmap can return the source itself, so the original is recycled only when a new
    // bitmap was made.
    if (bmRotated != bitmap)
      bitmap.recycle();
    return bmRotated;
  }

}
