/*
 * Gives typed access to the download screen's views. inflate builds the view tree and hands it to
 * bind, which looks up eleven child views by id and either returns a binding with every field set
 * or throws. Callers show getRoot and reach the toolbar, the batch bar buttons, the list and the
 * empty view through public final fields. Those fields never change after construction. The
 * constructor is private, so an instance exists only when every lookup succeeded.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Binds fragment_download, whose root must be a LinearLayout: the toolbar with the batch button, the batch operation bar, the download list and the empty view.
 */
public final class FragmentDownloadBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, whose return type is narrowed to LinearLayout so callers
   * need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout batchOperationBar;

  @NonNull
  public final Button btnBatchMode;

  @NonNull
  public final Button btnCancelBatch;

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
  public final LinearLayout emptyView;

  @NonNull
  public final RecyclerView rvDownloads;

  @NonNull
  public final LinearLayout toolbar;

  private FragmentDownloadBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout batchOperationBar, @NonNull Button btnBatchMode, @NonNull Button btnCancelBatch, @NonNull Button btnDeleteSelected, @NonNull Button btnPauseSelected, @NonNull Button btnSelectAll, @NonNull Button btnSelectInverse, @NonNull Button btnStartSelected, @NonNull LinearLayout emptyView, @NonNull RecyclerView rvDownloads, @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.batchOperationBar = batchOperationBar;
    this.btnBatchMode = btnBatchMode;
    this.btnCancelBatch = btnCancelBatch;
    this.btnDeleteSelected = btnDeleteSelected;
    this.btnPauseSelected = btnPauseSelected;
    this.btnSelectAll = btnSelectAll;
    this.btnSelectInverse = btnSelectInverse;
    this.btnStartSelected = btnStartSelected;
    this.emptyView = emptyView;
    this.rvDownloads = rvDownloads;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no ViewGroup to build layout params for, so the layout_
    // attributes on the XML root are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching still gives the root layout params made by that
    // parent. Attaching is a separate step below. When attachToParent is true, parent must not be
    // null, or addView throws.
    View root = inflater.inflate(R.layout.fragment_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding the freshly inflated tree right away means a layout that lacks a required id fails
    // here, not at first use of a field.
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in a fixed order, and only the first missing view is reported. For example, if
      // both btn_batch_mode and toolbar are absent, the message names btn_batch_mode.
      id = R.id.batch_operation_bar;
      LinearLayout batchOperationBar = ViewBindings.findChildViewById(rootView, id);
      if (batchOperationBar == null) {
        break missingId;
      }

      id = R.id.btn_batch_mode;
      Button btnBatchMode = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchMode == null) {
        break missingId;
      }

      id = R.id.btn_cancel_batch;
      Button btnCancelBatch = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelBatch == null) {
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

      // Other layouts may declare the same empty_view id. The search only runs inside this root's
      // tree, so a view from another screen is never returned.
      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.rv_downloads;
      RecyclerView rvDownloads = ViewBindings.findChildViewById(rootView, id);
      if (rvDownloads == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only after all lookups pass. A root of another type throws
      // ClassCastException rather than the missing-view error.
      return new FragmentDownloadBinding((LinearLayout) rootView, batchOperationBar, btnBatchMode, btnCancelBatch, btnDeleteSelected, btnPauseSelected, btnSelectAll, btnSelectInverse, btnStartSelected, emptyView, rvDownloads, toolbar);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows a
    // readable name, such as one ending in id/rv_downloads, instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
