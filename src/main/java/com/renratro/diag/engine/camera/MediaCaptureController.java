package com.renratro.diag.engine.camera;

import android.view.Display;
import android.view.View;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;

/**
 * A camera feed shown in a preview view; onDone tells whether the camera could be opened.
 */
public interface MediaCaptureController {
    View getPreviewView();

    /**
     * The Result fails on error; on success its value says whether the camera opened.
     */
    void startFeed(Display display, Action1<Result<Boolean>> onDone);

    void stopFeed();
}
