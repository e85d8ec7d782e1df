/*
 * Gives the log viewer screen typed access to three views of activity_log_viewer: a progress bar,
 * a toolbar and a text view. inflate creates the layout detached, adds it to the parent only on
 * request and passes the root to bind. bind looks each id up under that root and either builds the
 * holder or throws naming the first missing id.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.appbar.MaterialToolbar;

import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Its ids are camelCase, progressBar and tvLogs, unlike the snake_case progress_bar used by other
 * layouts here; R.id.progressBar and R.id.progress_bar are distinct ids, so a layout using one is
 * not found by a lookup for the other.
 */
public final class ActivityLogViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvLogs;

  private ActivityLogViewerBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressBar, @NonNull MaterialToolbar toolbar, @NonNull TextView tvLogs) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
    this.tvLogs = tvLogs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the inflater returns this layout's root rather than the parent;
    // the parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_log_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogViewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvLogs;
      TextView tvLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvLogs == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise this cast fails even after all three lookups
      // succeed.
      return new ActivityLogViewerBinding((LinearLayout) rootView, progressBar, toolbar, tvLogs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
