/*
 * Android view that turns MotionEvents into TouchScreenLayer calls on one listener and forwards
 * size changes and drawing to it. Down and up events report only the pointer that changed, move
 * events report every pointer, and each handled event requests a redraw.
 */
package com.renratro.diag.diagnostics.screen.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

@Deprecated
public class TouchScreenView extends View {
    private TouchScreenLayer listener;

    public TouchScreenView(Context context) {
        super(context);
    }

    public void setListener(TouchScreenLayer listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action index points at the pointer a down or up event is about, and getPointerId
        // gives an id that stays the same while that finger is down.
        int index = event.getActionIndex();
        int action = event.getActionMasked();
        int fingerId = event.getPointerId(index);
        int x = (int) event.getX(index);
        int y = (int) event.getY(index);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onTouchDown(fingerId, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                int pointerCount = event.getPointerCount();
                // A move event batches all pointers, so each one is reported.
                for (int i = 0; i < pointerCount; i++) {
                    onTouchMove(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i));
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
            // A cancel is reported as a lift, so layers end the touch the same way.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                onTouchUp(fingerId, x, y);
                break;
            default:
                // Unhandled actions go to the default View handling and skip the redraw.
                return super.onTouchEvent(event);
        }

        invalidate();

        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A listener set after the first layout misses the size until it next changes, which
        // leaves the grid scales at 0.
        if (listener != null) {
            listener.onSizeChanged(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null) {
            return;
        }

        if (listener != null) {
            listener.onDraw(canvas);
        }
    }

    private void onTouchDown(int fingerId, int x, int y) {
        if (listener != null) {
            listener.onTouchDown(fingerId, x, y);
        }
    }

    private void onTouchUp(int fingerId, int x, int y) {
        if (listener != null) {
            listener.onTouchUp(fingerId, x, y);
        }
    }

    private void onTouchMove(int fingerId, int x, int y) {
        if (listener != null) {
            listener.onTouchMove(fingerId, x, y);
        }
    }
}
