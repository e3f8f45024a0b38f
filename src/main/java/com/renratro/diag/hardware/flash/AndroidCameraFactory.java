/*
 * Opens the legacy camera with the given id and returns any runtime exception from the open as a
 * failed Result instead of throwing it.
 */
package com.renratro.diag.hardware.flash;

import android.hardware.Camera;

import com.renratro.diag.engine.util.Result;

final class AndroidCameraFactory {

    static Result<Camera> createCamera(int id) {
        try {
            return Result.success(Camera.open(id));
        } catch (RuntimeException e) {
            return Result.failure(e);
        }
    }
}
