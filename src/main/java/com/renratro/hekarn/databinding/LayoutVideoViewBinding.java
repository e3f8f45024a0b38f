/*
 * Wraps the video layout in typed references to its preview container and its included error text.
 * Both inflate overloads create the view tree and pass it to bind, which requires each child to be
 * present before it builds the holder. When a child is missing, bind reports that child by
 * resource name instead of returning an incomplete binding.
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

public final class LayoutVideoViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout lnrlytPreviewView;

  @NonNull
  public final TextErrorBinding tvError;

  private LayoutVideoViewBinding(@NonNull FrameLayout rootView,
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
  public static LayoutVideoViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVideoViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. Attachment is the separate
    // addView step, which fails if attachToParent is true and the parent is null.
    View root = inflater.inflate(R.layout.layout_video_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVideoViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // The preview container is checked before tvError, so it is the id reported when both are
      // missing.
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
      // The included error layout gets its own binding; tvError.tvError is the TextView to update.
      TextErrorBinding binding_tvError = TextErrorBinding.bind(tvError);

      // A root that is not a FrameLayout throws ClassCastException at this cast.
      return new LayoutVideoViewBinding((FrameLayout) rootView, lnrlytPreviewView,
          binding_tvError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
