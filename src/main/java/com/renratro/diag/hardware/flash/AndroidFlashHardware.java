/*
 * Lights the torch through the legacy Camera API for a fixed interval, then switches it off by
 * itself. on opens the default camera, sets torch mode, gives the preview an offscreen texture,
 * starts the preview and posts a delayed turnFlashOff on a Handler. off runs the same turnFlashOff
 * at once, which cancels that pending post. Failures are logged and returned as failed Results.
 */
package com.renratro.diag.hardware.flash;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Interval;
import com.renratro.diag.statistic.DiagLogger;

@Deprecated
public class AndroidFlashHardware implements FlashHardware {

    private Camera mCamera;
    private final Interval interval;
    /**
     * Created with no looper argument, so it posts to the looper of the constructing thread, and
     * construction on a thread without one throws.
     */
    private final Handler mHandler = new Handler();
    private final Runnable turnOffFlashRunnable = this::turnFlashOff;

    public AndroidFlashHardware(Interval interval) {
    this.interval = interval;
    }

    @Override
    public Result<Boolean> on() {
        // The auto-off is posted before the camera is opened, so it fires after the interval even
        // when opening fails.
        mHandler.postDelayed(turnOffFlashRunnable, interval.milliseconds());
        try {
            mCamera = Camera.open();
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            // The preview needs a target, so an offscreen SurfaceTexture is supplied and nothing
            // is shown on screen.
            SurfaceTexture surfaceTexture = new SurfaceTexture(1);
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.setParameters(p);
            mCamera.startPreview();

            return Result.success(true);
        }
        catch (Exception e)
        {
            DiagLogger.throwable(e);
            return Result.failure(e);
        }
    }

    @Override
    public Result<Boolean> off() {
       return turnFlashOff();
    }

    @Override
    public boolean exists() {
        return true;
    }

    private Result<Boolean> turnFlashOff() {
        // Cancelling here means a manual off also stops the pending auto-off.
        mHandler.removeCallbacks(turnOffFlashRunnable);
        if(mCamera != null) {
            try {
                Camera.Parameters p = mCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.stopPreview();
                mCamera.release();
                return Result.success(true);
            } catch (Exception e) {
                DiagLogger.throwable(e);
                return Result.failure(e);
            }
        }
        // With no camera ever opened this returns a failure instead of throwing, for example when
        // off is called before on.
        return Result.failure("Camera object is null");
    }

}
