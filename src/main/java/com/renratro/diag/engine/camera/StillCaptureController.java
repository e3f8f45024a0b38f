/*
 * Capture controller that takes one still photo and reports it as a Bitmap result through a
 * callback.
 */
package com.renratro.diag.engine.camera;

import android.graphics.Bitmap;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;

public interface StillCaptureController extends MediaCaptureController {
    void snapshot(Action1<Result<Bitmap>> result);
}
