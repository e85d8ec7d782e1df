/*
 * Gives an activity typed fields for the views of activity_download_task_detail: the root
 * LinearLayout and ten children. inflate() creates the layout and passes its root to bind(), which
 * searches for each child id in turn. Only when all are found does it construct the binding;
 * otherwise it throws, naming the first id it could not find.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

public final class ActivityDownloadTaskDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Layout ids here are snake_case and the fields are their camelCase forms, so btn_back becomes
   * btnBack.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnDeleteSelected;

  @NonNull
  public final Button btnPauseSelected;

  @NonNull
  public final Button btnSelectAll;

  @NonNull
  public final Button btnSelectInverse;

  @NonNull
  public final Button btnStartSelected;

  @NonNull
  public final ImageView ivCover;

  /**
   * Typed as the androidx RecyclerView, so the layout element must be that class; a different view
   * under rv_tasks fails bind with a ClassCastException.
   */
  @NonNull
  public final RecyclerView rvTasks;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind is the only caller, after all ten child lookups succeed.
   */
  private ActivityDownloadTaskDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack, @NonNull Button btnDeleteSelected, @NonNull Button btnPauseSelected, @NonNull Button btnSelectAll, @NonNull Button btnSelectInverse, @NonNull Button btnStartSelected, @NonNull ImageView ivCover, @NonNull RecyclerView rvTasks, @NonNull TextView tvProgress, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDeleteSelected = btnDeleteSelected;
    this.btnPauseSelected = btnPauseSelected;
    this.btnSelectAll = btnSelectAll;
    this.btnSelectInverse = btnSelectInverse;
    this.btnStartSelected = btnStartSelected;
    this.ivCover = ivCover;
    this.rvTasks = rvTasks;
    this.tvProgress = tvProgress;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the root narrowed to LinearLayout instead of View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadTaskDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadTaskDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind gets the layout root; with attachToParent the root is added
    // afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_download_task_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view inflated from activity_download_task_detail and searches only below it, so
   * the root's own id is not matched.
   */
  @NonNull
  public static ActivityDownloadTaskDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before every search so that, after a break, it names the view that was not
      // found.
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_delete_selected;
      Button btnDeleteSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteSelected == null) {
        break missingId;
      }

      id = R.id.btn_pause_selected;
      Button btnPauseSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseSelected == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      Button btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btn_select_inverse;
      Button btnSelectInverse = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectInverse == null) {
        break missingId;
      }

      id = R.id.btn_start_selected;
      Button btnStartSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnStartSelected == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.rv_tasks;
      RecyclerView rvTasks = ViewBindings.findChildViewById(rootView, id);
      if (rvTasks == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only reached with all ten views non-null; the cast is where a root that is not a
      // LinearLayout fails.
      return new ActivityDownloadTaskDetailBinding((LinearLayout) rootView, btnBack, btnDeleteSelected, btnPauseSelected, btnSelectAll, btnSelectInverse, btnStartSelected, ivCover, rvTasks, tvProgress, tvTitle);
    }
    // getResourceName gives package:type/entry, such as com.evdanex.video:id/rv_tasks, so the
    // message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown at bind time, so a layout lacking an id fails when the screen is built rather than
    // when the field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
