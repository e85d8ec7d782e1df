/*
 * Binds fragment_tv_radio_search and exposes two ProgressBars, the rv_stations RecyclerView and
 * the tv_empty TextView under a FrameLayout root. inflate builds the tree and calls bind. bind
 * finds the four children in the order progress_load_more, progress_loading, rv_stations, tv_empty
 * and stops at the first absent one, throwing with its name. Only bind reaches the private
 * constructor.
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

public final class FragmentTvRadioSearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progressLoadMore;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvStations;

  @NonNull
  public final TextView tvEmpty;

  private FragmentTvRadioSearchBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar progressLoadMore, @NonNull ProgressBar progressLoading,
      @NonNull RecyclerView rvStations, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.progressLoadMore = progressLoadMore;
    this.progressLoading = progressLoading;
    this.rvStations = rvStations;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvRadioSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflate(inflater, null, false). With no parent, the root gets no container
    // layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvRadioSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and calling addView separately keeps one path whether or not the
    // caller attaches. The returned view is the inflated layout root, not the parent.
    View root = inflater.inflate(R.layout.fragment_tv_radio_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvRadioSearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.progress_load_more;
      ProgressBar progressLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (progressLoadMore == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      // A missing rv_stations leaves id at R.id.rv_stations when the break runs, and tv_empty is
      // then never searched.
      id = R.id.rv_stations;
      RecyclerView rvStations = ViewBindings.findChildViewById(rootView, id);
      if (rvStations == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Throws ClassCastException here if the layout root is not a FrameLayout.
      return new FragmentTvRadioSearchBinding((FrameLayout) rootView, progressLoadMore,
          progressLoading, rvStations, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
