/*
 * Looks up a front or rear CameraController. Any exception thrown during the lookup becomes a
 * failed Result, so callers only have to handle one failure path.
 */
package com.renratro.hekarn.util

import android.content.Context
import com.renratro.diag.engine.camera.CameraController
import com.renratro.diag.engine.camera.InputSensorPosition
import com.renratro.diag.engine.util.Result

/**
 * Wrapper for [CameraController] functions
 */
object CameraUtil {

    fun findCamera(
        context: Context,
        isFront: Boolean
    ): Result<CameraController> = try {
        CameraController.findCameraSafe(
            context,
            getInputSensorPosition(isFront),
            0
        )
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * true selects FRONT and false selects REAR.
     */
    fun getInputSensorPosition(isFront: Boolean) = if (isFront) {
        InputSensorPosition.FRONT
    } else {
        InputSensorPosition.REAR
    }

}
