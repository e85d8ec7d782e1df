/*
 * Gives typed access to one row of the download task list. The row holds a selection CheckBox,
 * source and episode labels, status and progress text, a ProgressBar, and pause/resume, play and
 * retry buttons under a LinearLayout root. inflate builds the row and bind resolves all nine
 * views, so no binding is ever returned with a field unset. Every call builds its own row, and the
 * final fields keep pointing at that row's views for the binding's lifetime.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

public final class ItemDownloadTaskBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnPauseResume;

  @NonNull
  public final ImageButton btnPlay;

  @NonNull
  public final ImageButton btnRetry;

  /**
   * cbSelect is resolved like the other views, so a row layout without it cannot be bound at all.
   */
  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvEpisodeName;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvSourceName;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private; instances come only from bind once all nine views are non-null.
   */
  private ItemDownloadTaskBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnPauseResume, @NonNull ImageButton btnPlay, @NonNull ImageButton btnRetry, @NonNull CheckBox cbSelect, @NonNull ProgressBar progressBar, @NonNull TextView tvEpisodeName, @NonNull TextView tvProgress, @NonNull TextView tvSourceName, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnPauseResume = btnPauseResume;
    this.btnPlay = btnPlay;
    this.btnRetry = btnRetry;
    this.cbSelect = cbSelect;
    this.progressBar = progressBar;
    this.tvEpisodeName = tvEpisodeName;
    this.tvProgress = tvProgress;
    this.tvSourceName = tvSourceName;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDownloadTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the row's root are not applied at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDownloadTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets it create the row's layout params even when attachToParent is false.
    // With attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_download_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDownloadTaskBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Checks run in field order, starting with btn_pause_resume, and the first absent view
      // decides the error. For example, if both btn_play and tv_status are absent, btn_play is
      // reported.
      id = R.id.btn_pause_resume;
      ImageButton btnPauseResume = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseResume == null) {
        break missingId;
      }

      id = R.id.btn_play;
      ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      ImageButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.cb_select;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      // Other layouts may use the same progress_bar id. The lookup is confined to this row's tree,
      // so each binding gets the bar of its own row.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_episode_name;
      TextView tvEpisodeName = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeName == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_source_name;
      TextView tvSourceName = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceName == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root is cast only after every lookup passes. A root that is not a LinearLayout throws
      // ClassCastException.
      return new ItemDownloadTaskBinding((LinearLayout) rootView, btnPauseResume, btnPlay, btnRetry, cbSelect, progressBar, tvEpisodeName, tvProgress, tvSourceName, tvStatus);
    }
    // The message gives the resource name of the missing id so the absent view can be identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
