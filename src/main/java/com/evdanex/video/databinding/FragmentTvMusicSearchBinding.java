/*
 * Binds fragment_tv_music_search: a FrameLayout root with a results RecyclerView, an empty
 * TextView, a loading FrameLayout, two ProgressBars for loading and load-more, and a progress
 * TextView. The inflate overloads produce the view tree and delegate to bind. bind looks up the
 * six children in a fixed order and builds the binding only when all of them exist. The fields are
 * public and final and are assigned once by the private constructor.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class FragmentTvMusicSearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final FrameLayout loadingContainer;

  @NonNull
  public final ProgressBar progressLoadMore;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvResults;

  @NonNull
  public final TextView tvProgress;

  private FragmentTvMusicSearchBinding(@NonNull FrameLayout rootView,
      @NonNull TextView emptyView, @NonNull FrameLayout loadingContainer,
      @NonNull ProgressBar progressLoadMore, @NonNull ProgressBar progressLoading,
      @NonNull RecyclerView rvResults, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.loadingContainer = loadingContainer;
    this.progressLoadMore = progressLoadMore;
    this.progressLoading = progressLoading;
    this.rvResults = rvResults;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvMusicSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvMusicSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_tv_music_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvMusicSearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.emptyView;
      // findChildViewById returns its match cast to the declared type, so a layout view of another
      // class throws ClassCastException at this lookup instead of returning null.
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      // The ids mix naming styles (emptyView, loading_container, tv_progress). Each must match the
      // layout exactly, or the lookup returns null and the break fires.
      id = R.id.loading_container;
      FrameLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.progressLoadMore;
      ProgressBar progressLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (progressLoadMore == null) {
        break missingId;
      }

      id = R.id.progressLoading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rvResults;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
        break missingId;
      }

      // tv_progress is checked last, so it is named in the error only when the five earlier views
      // were all found.
      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      return new FragmentTvMusicSearchBinding((FrameLayout) rootView, emptyView, loadingContainer,
          progressLoadMore, progressLoading, rvResults, tvProgress);
    }
    // Resources.getResourceName gives the id in package:type/entry form, so the message shows
    // which layout view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
