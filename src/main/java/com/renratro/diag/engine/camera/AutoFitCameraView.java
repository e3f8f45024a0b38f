/*
 * Sizes the view to the largest box with the ratio given to setAspectRatioFactor that fits inside
 * the space the parent offers. With no ratio set, the view takes the full offered size.
 */
package com.renratro.diag.engine.camera;

import android.content.Context;
import android.view.TextureView;

/**
 * Texture view that keeps the aspect ratio of the camera preview, fitting inside its measured
 * bounds.
 */
public class AutoFitCameraView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitCameraView(Context context) {
        super(context);
    }

    public void setAspectRatioFactor(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero factor, which is the state before any setter call, means no ratio and also avoids
        // dividing by zero.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
