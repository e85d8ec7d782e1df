/*
 * Gives typed access to the chart screen's layout: a Spinner and a RecyclerView of songs under a
 * FrameLayout root. inflate builds the tree and hands it to bind. bind resolves both ids and
 * returns a binding, or throws naming the first id not found.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Holds the 2 views of fragment_music_chart. bind either sets every field or throws, so
 * none is null on a returned instance.
 */
public final class FragmentMusicChartBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which keeps the FrameLayout type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView rvChartSongs;

  @NonNull
  public final Spinner spinnerChart;

  private FragmentMusicChartBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView rvChartSongs, @NonNull Spinner spinnerChart) {
    this.rootView = rootView;
    this.rvChartSongs = rvChartSongs;
    this.spinnerChart = spinnerChart;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMusicChartBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the layout_ attributes on the root are not applied here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMusicChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params but attachment is done by addView below, which needs
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_music_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMusicChartBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // rv_chart_songs is checked first, so when both views are absent the error names it rather
      // than spinner_chart.
      id = R.id.rv_chart_songs;
      RecyclerView rvChartSongs = ViewBindings.findChildViewById(rootView, id);
      if (rvChartSongs == null) {
        break missingId;
      }

      id = R.id.spinner_chart;
      Spinner spinnerChart = ViewBindings.findChildViewById(rootView, id);
      if (spinnerChart == null) {
        break missingId;
      }

      // The root is cast only after both lookups pass.
      return new FragmentMusicChartBinding((FrameLayout) rootView, rvChartSongs, spinnerChart);
    }
    // The message carries the resource name, not the raw int id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
