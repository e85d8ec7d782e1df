/*
 * Holds typed references to the four named child views of the fragment_music_downloading layout,
 * whose root is a LinearLayout. Both inflate overloads funnel into bind. bind checks
 * btn_pause_all, btn_start_all, empty_view and rv_tasks in that order and builds the holder only
 * when all four exist. Otherwise it throws a NullPointerException that names the first absent id.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentMusicDownloadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPauseAll;

  @NonNull
  public final MaterialButton btnStartAll;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final RecyclerView rvTasks;

  private FragmentMusicDownloadingBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPauseAll, @NonNull MaterialButton btnStartAll,
      @NonNull LinearLayout emptyView, @NonNull RecyclerView rvTasks) {
    this.rootView = rootView;
    this.btnPauseAll = btnPauseAll;
    this.btnStartAll = btnStartAll;
    this.emptyView = emptyView;
    this.rvTasks = rvTasks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMusicDownloadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params during inflation, but the inflater never attaches to it. addView
   * does that instead, and needs a non-null parent whenever attachToParent is true.
   */
  @NonNull
  public static FragmentMusicDownloadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_music_downloading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMusicDownloadingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_pause_all;
      MaterialButton btnPauseAll = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseAll == null) {
        break missingId;
      }

      id = R.id.btn_start_all;
      MaterialButton btnStartAll = ViewBindings.findChildViewById(rootView, id);
      if (btnStartAll == null) {
        break missingId;
      }

      // empty_view is an id also used by other layouts in this package. The lookup is scoped to
      // rootView, so only the copy inside this layout is matched.
      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.rv_tasks;
      RecyclerView rvTasks = ViewBindings.findChildViewById(rootView, id);
      if (rvTasks == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout fails this cast with ClassCastException, even
      // after all four lookups succeed.
      return new FragmentMusicDownloadingBinding((LinearLayout) rootView, btnPauseAll, btnStartAll,
          emptyView, rvTasks);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
