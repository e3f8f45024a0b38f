/*
 * Binds the phantom touch layout to typed references for its FrameLayout test container, the
 * LinearLayout inside it, the included error text and an instruction TextView. The inflate
 * overloads create the views and pass them to bind. bind resolves the four children in a fixed
 * order and builds the holder only when all of them are present; otherwise it throws an exception
 * naming the first id that could not be found.
 */
package com.renratro.hekarn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renratro.hekarn.R;

public final class LayoutPhantomtouchViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * This field is typed as a FrameLayout even though its name starts like the LinearLayout below,
   * so code using it gets FrameLayout methods.
   */
  @NonNull
  public final FrameLayout lnrLytTestContainer;

  @NonNull
  public final LinearLayout lnrLytTestView;

  @NonNull
  public final TextErrorBinding tvError;

  @NonNull
  public final TextView tvInstruction;

  private LayoutPhantomtouchViewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout lnrLytTestContainer, @NonNull LinearLayout lnrLytTestView,
      @NonNull TextErrorBinding tvError, @NonNull TextView tvInstruction) {
    this.rootView = rootView;
    this.lnrLytTestContainer = lnrLytTestContainer;
    this.lnrLytTestView = lnrLytTestView;
    this.tvError = tvError;
    this.tvInstruction = tvInstruction;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPhantomtouchViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPhantomtouchViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation. Actual attachment is the optional
    // addView step, which throws if attachToParent is true and the parent is null.
    View root = inflater.inflate(R.layout.layout_phantomtouch_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPhantomtouchViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // The lookup order decides which id is reported. For example, if both lnrLytTestView and
    // tvInstruction are missing, the exception names lnrLytTestView, because it is checked second
    // and tvInstruction last.
    missingId: {
      id = R.id.lnrLytTestContainer;
      FrameLayout lnrLytTestContainer = ViewBindings.findChildViewById(rootView, id);
      if (lnrLytTestContainer == null) {
        break missingId;
      }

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
      // The nested error binding is created before tvInstruction is checked. If that last lookup
      // fails, the binding is simply discarded.
      TextErrorBinding binding_tvError = TextErrorBinding.bind(tvError);

      id = R.id.tvInstruction;
      TextView tvInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvInstruction == null) {
        break missingId;
      }

      // This cast needs a FrameLayout root and throws ClassCastException for any other root.
      return new LayoutPhantomtouchViewBinding((FrameLayout) rootView, lnrLytTestContainer,
          lnrLytTestView, binding_tvError, tvInstruction);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
