/*
 * Inflates the fragment_tools layout, or wraps one already inflated, and exposes its root
 * FrameLayout and the rv_mini_programs RecyclerView as typed fields. Both inflate overloads end in
 * bind, which looks the child up and is the only caller of the private constructor, so a built
 * instance never holds a null view.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class FragmentToolsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView rvMiniPrograms;

  private FragmentToolsBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView rvMiniPrograms) {
    this.rootView = rootView;
    this.rvMiniPrograms = rvMiniPrograms;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only to build layout params for the root; attachment stays
    // false here and is done on the next lines instead.
    View root = inflater.inflate(R.layout.fragment_tools, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must not be null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentToolsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.rv_mini_programs;
      RecyclerView rvMiniPrograms = ViewBindings.findChildViewById(rootView, id);
      if (rvMiniPrograms == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      return new FragmentToolsBinding((FrameLayout) rootView, rvMiniPrograms);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
