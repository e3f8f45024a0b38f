/*
 * Chooses the older, fixed-interval flash implementation for the running platform, with the
 * interval fixed when the object is built.
 */
package com.renratro.diag.hardware.flash;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Interval;

@Deprecated
public interface FlashHardware {
    @Deprecated Result<Boolean> on();
    Result<Boolean> off();
    boolean exists();

    @Deprecated
    static FlashHardware with(Context context, long interval) {
        // The long is taken as seconds, so 5 gives a five-second auto-off interval.
        return with(context, Interval.seconds(interval));
    }

    @Deprecated
    static FlashHardware with(Context context, Interval interval) {
        // From Marshmallow on, torch mode goes through CameraManager, and without that service no
        // flash is offered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return new NoFlashHardware();
            }
            return new AndroidMarshmallowFlashHardware(cameraManager, interval);
        } else if (Camera.getNumberOfCameras() > 0) {
            return new AndroidFlashHardware(interval);
        }

        return new NoFlashHardware();
    }
}
