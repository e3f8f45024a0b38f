/*
 * Turns Android touch and hover events into per-pointer down, move and up calls on one listener
 * layer, and keeps only input that matches the interaction mode. Finger and stylus modes are read
 * in onTouchEvent, which checks the tool type; hover mode is read only in onHoverEvent. Each
 * forwarded call is followed by invalidate, so the listener's onDraw runs on the next frame.
 */
package com.renratro.diag.diagnostics.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.renratro.diag.diagnostics.screen.layers.TouchScreenLayer;

class DigitizerCanvasView extends View {
  private TouchScreenLayer listener;
  private final InteractionMode mode;

  public DigitizerCanvasView(Context context, InteractionMode mode) {
    super(context);
    this.mode = mode;
  }

  public void setListener(TouchScreenLayer listener) {
    this.listener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = super.onTouchEvent(event);
    // The tool type comes from the pointer at the action index; for ACTION_MOVE that index is 0,
    // so the first pointer decides whether the whole move is forwarded.
    int toolType = event.getToolType(event.getActionIndex());
    if (mode == InteractionMode.FINGER && toolType == MotionEvent.TOOL_TYPE_FINGER
        || mode == InteractionMode.STYLUS && toolType == MotionEvent.TOOL_TYPE_STYLUS) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          {
            onTouchDown(event);
            break;
          }
        case MotionEvent.ACTION_POINTER_DOWN:
          {
            onTouchDown(event);
            break;
          }
        case MotionEvent.ACTION_MOVE:
          {
            onTouchMove(event);
            break;
          }
        case MotionEvent.ACTION_UP:
          {
            onTouchUp(event);
            break;
          }
        // A cancelled gesture is reported as an up, so the listener still sees the pointer end.
        case MotionEvent.ACTION_CANCEL:
          {
            onTouchUp(event);
            break;
          }
        case MotionEvent.ACTION_POINTER_UP:
          {
            onTouchUp(event);
            break;
          }
        default:
          return handled;
      }
      // Returning true for a matched event keeps Android delivering the rest of the gesture to
      // this view; in hover mode this method always falls back to the superclass result.
      return true;
    }
    return handled;
  }

  @Override
  public boolean onHoverEvent(MotionEvent event) {
    boolean handled = super.onHoverEvent(event);
    if (mode == InteractionMode.HOVER) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_HOVER_MOVE:
          {
            onTouchMove(event);
            break;
          }
        case MotionEvent.ACTION_HOVER_EXIT:
          {
            onTouchUp(event);
            break;
          }
        case MotionEvent.ACTION_HOVER_ENTER:
          {
            onTouchDown(event);
            break;
          }
        default:
          return handled;
      }
      return true;
    }

    return handled;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (listener != null) {
      listener.onSizeChanged(w, h);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (listener != null && canvas != null) {
      listener.onDraw(canvas);
    }
  }

  private void onTouchDown(MotionEvent event) {
    if (listener != null) {
      int actionIndex = event.getActionIndex();
      int fingerId = event.getPointerId(actionIndex);
      // The cast truncates toward zero, so a raw x of 12.7 becomes 12.
      int x = (int) event.getX(actionIndex);
      int y = (int) event.getY(actionIndex);
      listener.onTouchDown(fingerId, x, y);
      invalidate();
    }
  }

  private void onTouchUp(MotionEvent event) {
    if (listener != null) {
      int actionIndex = event.getActionIndex();
      int fingerId = event.getPointerId(actionIndex);
      int x = (int) event.getX(actionIndex);
      int y = (int) event.getY(actionIndex);
      listener.onTouchUp(fingerId, x, y);
      invalidate();
    }
  }

  /**
   * Move events carry every active pointer, so each one is reported, not just the one at the
   * action index.
   */
  private void onTouchMove(MotionEvent event) {
    if (listener != null) {
      int count = event.getPointerCount();
      for (int i = 0; i < count; i++) {
        int fingerId = event.getPointerId(i);
        int x = (int) event.getX(i);
        int y = (int) event.getY(i);
        listener.onTouchMove(fingerId, x, y);
        invalidate();
      }
    }
  }
}
