/*
 * Binds fragment_category, whose top element must be a FrameLayout, to three child views: an error
 * container, a SwipeRefreshLayout and a RecyclerView. inflate builds the tree and bind resolves
 * each id, creating the binding only when all three are found. The root's type, and so getRoot's
 * return type, is FrameLayout here, not the LinearLayout used by the activity layouts.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Binds fragment_category, whose root must be a FrameLayout: the pull-to-refresh holder, the video grid and the error layout.
 */
public final class FragmentCategoryBinding implements ViewBinding {
  /**
   * getRoot returns this FrameLayout; a fragment would return it from onCreateView.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout errorLayout;

  /**
   * refreshLayout and rvVod are looked up separately, so bind does not check that the list sits
   * inside the refresh layout.
   */
  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final RecyclerView rvVod;

  private FragmentCategoryBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout errorLayout, @NonNull SwipeRefreshLayout refreshLayout, @NonNull RecyclerView rvVod) {
    this.rootView = rootView;
    this.errorLayout = errorLayout;
    this.refreshLayout = refreshLayout;
    this.rvVod = rvVod;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent, when given, supplies layout params; attaching is done only by the branch below,
    // which throws if parent is null.
    View root = inflater.inflate(R.layout.fragment_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCategoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.error_layout;
      // The lookup searches below rootView; an error_layout element of a type that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.rv_vod;
      RecyclerView rvVod = ViewBindings.findChildViewById(rootView, id);
      if (rvVod == null) {
        break missingId;
      }

      // The cast to FrameLayout fails if the layout's top element has another type.
      return new FragmentCategoryBinding((FrameLayout) rootView, errorLayout, refreshLayout, rvVod);
    }
    // If refresh_layout is the first missing id, the message names refresh_layout, and rv_vod is
    // never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
