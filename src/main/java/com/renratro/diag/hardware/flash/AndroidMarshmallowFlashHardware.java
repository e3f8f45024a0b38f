/*
 * Lights the torch through CameraManager torch mode for a fixed interval and switches it off by
 * itself with a delayed Handler post. on takes the first id from the camera list and keeps it in
 * cameraId, which turnFlashOff reuses. off cancels the pending post and switches the torch off at
 * once. Each caught failure is logged and returned as a failed Result rather than thrown.
 */
package com.renratro.diag.hardware.flash;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Interval;
import com.renratro.diag.statistic.DiagLogger;

@Deprecated
public class AndroidMarshmallowFlashHardware implements FlashHardware {

    private final CameraManager cameraManager;
    private final Interval interval;
    private final Handler mHandler = new Handler();
    /**
     * Stays null until on reads an id from the camera list, so off before any successful read
     * fails with "Camera not found".
     */
    private String cameraId = null;
    private final Runnable turnOffFlashRunnable = this::turnFlashOff;

    public AndroidMarshmallowFlashHardware(CameraManager cameraManager, Interval interval) {
        this.cameraManager = cameraManager;
        this.interval = interval;
    }

    @Override
    public Result<Boolean> on() {
        // The auto-off timer is posted before the torch is switched on, whether or not that
        // succeeds. A timer still pending from an earlier call is cancelled first.
        mHandler.removeCallbacks(turnOffFlashRunnable);
        mHandler.postDelayed(turnOffFlashRunnable, interval.milliseconds());
       try {
           // An empty camera list throws ArrayIndexOutOfBoundsException, which is reported as a failure.
           cameraId = cameraManager.getCameraIdList()[0];
           // The catch blocks below turn each listed exception into a failure; any other runtime
           // exception still reaches the caller.
           cameraManager.setTorchMode(cameraId, true);
           return Result.success(true);

       } catch (CameraAccessException e) {
           DiagLogger.throwable(e);
           return Result.failure(e);
       }
        catch (IllegalArgumentException e) {
            DiagLogger.throwable(e);
            return Result.failure(e);
        }
        catch (ArrayIndexOutOfBoundsException e) {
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
        // Cancelling here means a manual off stops the timer, and when the timer itself runs this
        // removal has nothing left to cancel.
        mHandler.removeCallbacks(turnOffFlashRunnable);
        if (cameraId != null) {
            try {
                cameraManager.setTorchMode(cameraId, false);
                return Result.success(true);
            } catch (CameraAccessException e) {
                DiagLogger.throwable(e);
                return Result.failure(e);
            }
            catch(IllegalArgumentException e) {
                DiagLogger.throwable(e);
                return Result.failure(e);
            }
        }
        return Result.failure("Camera not found");
    }

}
