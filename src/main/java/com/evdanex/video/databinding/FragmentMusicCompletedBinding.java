/*
 * Gives typed access to a layout holding a TabLayout, a RecyclerView of songs and an empty view
 * under a FrameLayout root. inflate creates the view tree and passes it to bind. bind looks up the
 * three ids in order and builds the binding only when all resolve; otherwise it throws a
 * NullPointerException naming the first missing id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

import com.google.android.material.tabs.TabLayout;

/**
 * Holds the 3 views of fragment_music_completed. bind either sets every field or throws, so
 * none is null on a returned instance.
 */
public final class FragmentMusicCompletedBinding implements ViewBinding {
  /**
   * The FrameLayout root, handed back by getRoot with its exact type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final RecyclerView rvSongs;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * Only bind reaches this, after checking each view against null.
   */
  private FragmentMusicCompletedBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout emptyView, @NonNull RecyclerView rvSongs, @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.rvSongs = rvSongs;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMusicCompletedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMusicCompletedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout params but not attached. If attachToParent is true, parent
    // must be non-null for the addView call.
    View root = inflater.inflate(R.layout.fragment_music_completed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMusicCompletedBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Other layouts may declare the same empty_view id. The search is limited to this root's
      // tree, so only this layout's view can be returned.
      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.rv_songs;
      RecyclerView rvSongs = ViewBindings.findChildViewById(rootView, id);
      if (rvSongs == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      // The lookup is typed as the Material TabLayout. A view with this id of another class makes
      // this assignment throw ClassCastException.
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // The root is cast only after all three lookups pass, so a non-FrameLayout root fails with
      // ClassCastException.
      return new FragmentMusicCompletedBinding((FrameLayout) rootView, emptyView, rvSongs, tabLayout);
    }
    // The thrown message names the absent view's resource, for example one ending in
    // id/tab_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
