/*
 * Wraps the layout_batch_action_bar_search layout, a LinearLayout root with five TextViews. The
 * root is exposed twice: as rootView through getRoot and as the public batchActionBar field,
 * because bind takes that field from the root instead of searching for it. inflate and bind
 * otherwise follow the same path as the other bindings.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class LayoutBatchActionBarSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, so changes made through either reference affect the one root view.
   */
  @NonNull
  public final LinearLayout batchActionBar;

  @NonNull
  public final TextView btnBatchAddPlaylist;

  @NonNull
  public final TextView btnBatchDownload;

  @NonNull
  public final TextView btnCloseSelection;

  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final TextView tvSelectedCount;

  private LayoutBatchActionBarSearchBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout batchActionBar, @NonNull TextView btnBatchAddPlaylist,
      @NonNull TextView btnBatchDownload, @NonNull TextView btnCloseSelection,
      @NonNull TextView btnSelectAll, @NonNull TextView tvSelectedCount) {
    this.rootView = rootView;
    this.batchActionBar = batchActionBar;
    this.btnBatchAddPlaylist = btnBatchAddPlaylist;
    this.btnBatchDownload = btnBatchDownload;
    this.btnCloseSelection = btnCloseSelection;
    this.btnSelectAll = btnSelectAll;
    this.tvSelectedCount = tvSelectedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBatchActionBarSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBatchActionBarSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. A true attachToParent makes addView do it,
    // which requires parent to be non-null.
    View root = inflater.inflate(R.layout.layout_batch_action_bar_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBatchActionBarSearchBinding bind(@NonNull View rootView) {
    // Looks up each required child view and stops at the first one that is missing.
    int id;
    missingId: {
      // Taken by casting the root rather than by a lookup, because findChildViewById searches
      // below the root's children and never matches the root itself. The cast runs before any ID
      // check, so a root that is not a LinearLayout throws ClassCastException before any missing
      // child could be reported.
      LinearLayout batchActionBar = (LinearLayout) rootView;

      // No id is assigned for batchActionBar, so id is first set here. Every break below follows
      // an assignment, which keeps the message after the block naming a real ID.
      id = R.id.btn_batch_add_playlist;
      TextView btnBatchAddPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchAddPlaylist == null) {
        break missingId;
      }

      id = R.id.btn_batch_download;
      TextView btnBatchDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchDownload == null) {
        break missingId;
      }

      id = R.id.btn_close_selection;
      TextView btnCloseSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSelection == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      TextView btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      return new LayoutBatchActionBarSearchBinding((LinearLayout) rootView, batchActionBar,
          btnBatchAddPlaylist, btnBatchDownload, btnCloseSelection, btnSelectAll, tvSelectedCount);
    }
    // Converts the int ID into its resource name so the exception text shows the layout's ID
    // string rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
