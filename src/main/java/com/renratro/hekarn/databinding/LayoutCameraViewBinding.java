/*
 * Wraps the camera layout in typed references to its preview container and its included error
 * text, so callers do not look these views up by id. Either inflate overload builds the view tree
 * and then hands it to bind, which checks that both required children exist before creating the
 * holder.
 */
package com.renratro.hekarn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renratro.hekarn.R;

public final class LayoutCameraViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout lnrlytPreviewView;

  /**
   * This is a nested TextErrorBinding because the error text comes from its own layout; the
   * TextView itself is tvError.tvError.
   */
  @NonNull
  public final TextErrorBinding tvError;

  private LayoutCameraViewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout lnrlytPreviewView, @NonNull TextErrorBinding tvError) {
    this.rootView = rootView;
    this.lnrlytPreviewView = lnrlytPreviewView;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCameraViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCameraViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can produce matching layout params. Attaching
    // happens below, so a null parent combined with attachToParent set to true fails at addView.
    View root = inflater.inflate(R.layout.layout_camera_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCameraViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.lnrlytPreviewView;
      LinearLayout lnrlytPreviewView = ViewBindings.findChildViewById(rootView, id);
      if (lnrlytPreviewView == null) {
        break missingId;
      }

      id = R.id.tvError;
      View tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }
      TextErrorBinding binding_tvError = TextErrorBinding.bind(tvError);

      // The cast expects the layout root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new LayoutCameraViewBinding((FrameLayout) rootView, lnrlytPreviewView,
          binding_tvError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If tvError is absent, for example, the message names it as com.renratro.hekarn:id/tvError.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
