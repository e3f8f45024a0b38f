/*
 * Binds the video player layout, whose root is a ConstraintLayout, to its included error text and
 * a TextureView. The inflate overloads build the tree and call bind. bind checks tvError first and
 * the TextureView second, and constructs the holder only when both are found.
 */
package com.renratro.hekarn.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renratro.hekarn.R;

public final class LayoutVideoPlayerViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Unlike most of the sibling layouts, here the error text comes first, both in the constructor
   * and in the lookup order.
   */
  @NonNull
  public final TextErrorBinding tvError;

  @NonNull
  public final TextureView vidVwVideoPlayer;

  private LayoutVideoPlayerViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextErrorBinding tvError, @NonNull TextureView vidVwVideoPlayer) {
    this.rootView = rootView;
    this.tvError = tvError;
    this.vidVwVideoPlayer = vidVwVideoPlayer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVideoPlayerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVideoPlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params here. When attachToParent is true, the view is added
    // afterwards, and a null parent then throws at addView.
    View root = inflater.inflate(R.layout.layout_video_player_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVideoPlayerViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.tvError;
      View tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }
      // The error binding is built before the TextureView is checked, so if the TextureView is
      // missing this object is discarded.
      TextErrorBinding binding_tvError = TextErrorBinding.bind(tvError);

      id = R.id.vidVwVideoPlayer;
      TextureView vidVwVideoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (vidVwVideoPlayer == null) {
        break missingId;
      }

      // The cast expects a ConstraintLayout root, not a FrameLayout as in the other layouts, and
      // any other root throws ClassCastException.
      return new LayoutVideoPlayerViewBinding((ConstraintLayout) rootView, binding_tvError,
          vidVwVideoPlayer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If both children are absent, the message names tvError because it is checked first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
