/*
 * Declares access to a preview size and to the preview and capture Surfaces.
 */
package com.renratro.diag.engine.camera;

import android.view.Surface;

import com.renratro.diag.engine.util.Size;

public interface Camera2Surfaces {
    Size getPreviewSize();
    Surface getCaptureSurface();
    Surface getPreviewSurface();
}
