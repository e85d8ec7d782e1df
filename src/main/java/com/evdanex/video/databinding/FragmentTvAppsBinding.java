/*
 * Inflates fragment_tv_apps, or binds an existing view of it, and exposes the root FrameLayout and
 * the rv_apps RecyclerView. Each inflate path funnels into bind, and bind is the only way to reach
 * the private constructor, so both fields are set and non-null once an instance exists.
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

public final class FragmentTvAppsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView rvApps;

  private FragmentTvAppsBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView rvApps) {
    this.rootView = rootView;
    this.rvApps = rvApps;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvAppsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is inflated detached and no layout params are created for it
    // from a container, so the caller must add it somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_tv_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvAppsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.rv_apps;
      RecyclerView rvApps = ViewBindings.findChildViewById(rootView, id);
      if (rvApps == null) {
        break missingId;
      }

      return new FragmentTvAppsBinding((FrameLayout) rootView, rvApps);
    }
    // Reached only after a break, so id holds R.id.rv_apps here, and getResourceName turns it into
    // the readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
