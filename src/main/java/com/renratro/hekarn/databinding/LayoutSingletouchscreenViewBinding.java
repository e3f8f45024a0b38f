/*
 * Gives the single-touch screen layout typed access to its test area and its included error text.
 * inflate creates the view tree and delegates to bind, which resolves each required child by id
 * and throws at the first one it cannot find. Callers then use the public fields and getRoot
 * instead of searching the tree themselves.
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

public final class LayoutSingletouchscreenViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout lnrLytTestView;

  @NonNull
  public final TextErrorBinding tvError;

  private LayoutSingletouchscreenViewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout lnrLytTestView, @NonNull TextErrorBinding tvError) {
    this.rootView = rootView;
    this.lnrLytTestView = lnrLytTestView;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSingletouchscreenViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSingletouchscreenViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false keeps attaching under this method's control. With attachToParent
    // true and a null parent, the addView call below throws.
    View root = inflater.inflate(R.layout.layout_singletouchscreen_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSingletouchscreenViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // The checks run in a fixed order, test view first, so a layout missing both children
      // reports lnrLytTestView.
      id = R.id.lnrLytTestView;
      LinearLayout lnrLytTestView = ViewBindings.findChildViewById(rootView, id);
      if (lnrLytTestView == null) {
        break missingId;
      }

      id = R.id.tvError;
      View tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }
      // The error text is bound through TextErrorBinding because it is an included layout whose
      // root is the TextView.
      TextErrorBinding binding_tvError = TextErrorBinding.bind(tvError);

      // A root other than FrameLayout fails this cast with ClassCastException.
      return new LayoutSingletouchscreenViewBinding((FrameLayout) rootView, lnrLytTestView,
          binding_tvError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, such as com.renratro.hekarn:id/lnrLytTestView,
    // instead of the numeric id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
