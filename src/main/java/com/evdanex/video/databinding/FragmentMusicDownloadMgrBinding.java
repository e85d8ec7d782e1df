/*
 * Holds typed references to the thirteen named child views of the fragment_music_download_mgr
 * layout, whose root is a FrameLayout. Callers either inflate the layout through one of the two
 * inflate overloads, both of which end in bind, or pass an already inflated root straight to bind.
 * bind looks up each id in a fixed order and constructs the holder only once every view is found,
 * so every public field is non-null on any instance that exists. A single absent id aborts with a
 * NullPointerException that names it.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.chip.ChipGroup;

/**
 * Implements ViewBinding, so code that knows only the interface can still reach the root through
 * getRoot.
 */
public final class FragmentMusicDownloadMgrBinding implements ViewBinding {
  /**
   * Kept private and typed as FrameLayout; getRoot is the only way out, and it lets callers add
   * the whole layout to a view hierarchy.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout batchActionBar;

  @NonNull
  public final TextView btnBatchAddPlaylist;

  @NonNull
  public final TextView btnBatchDelete;

  @NonNull
  public final TextView btnCloseSelection;

  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ChipGroup qualityFilterChips;

  @NonNull
  public final HorizontalScrollView qualityFilterScroll;

  @NonNull
  public final RecyclerView rvCompleted;

  @NonNull
  public final RecyclerView rvDownloading;

  @NonNull
  public final TextView tvSectionCompleted;

  @NonNull
  public final TextView tvSectionDownloading;

  @NonNull
  public final TextView tvSelectedCount;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument; the
   * constructor itself only copies references.
   */
  private FragmentMusicDownloadMgrBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout batchActionBar, @NonNull TextView btnBatchAddPlaylist,
      @NonNull TextView btnBatchDelete, @NonNull TextView btnCloseSelection,
      @NonNull TextView btnSelectAll, @NonNull LinearLayout emptyView,
      @NonNull ChipGroup qualityFilterChips, @NonNull HorizontalScrollView qualityFilterScroll,
      @NonNull RecyclerView rvCompleted, @NonNull RecyclerView rvDownloading,
      @NonNull TextView tvSectionCompleted, @NonNull TextView tvSectionDownloading,
      @NonNull TextView tvSelectedCount) {
    this.rootView = rootView;
    this.batchActionBar = batchActionBar;
    this.btnBatchAddPlaylist = btnBatchAddPlaylist;
    this.btnBatchDelete = btnBatchDelete;
    this.btnCloseSelection = btnCloseSelection;
    this.btnSelectAll = btnSelectAll;
    this.emptyView = emptyView;
    this.qualityFilterChips = qualityFilterChips;
    this.qualityFilterScroll = qualityFilterScroll;
    this.rvCompleted = rvCompleted;
    this.rvDownloading = rvDownloading;
    this.tvSectionCompleted = tvSectionCompleted;
    this.tvSectionDownloading = tvSectionDownloading;
    this.tvSelectedCount = tvSelectedCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's own layout_ attributes are not resolved against any
   * container and nothing is attached.
   */
  @NonNull
  public static FragmentMusicDownloadMgrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is passed to the inflater only so the root gets layout params suited to it, with attach
   * always false. The inflater therefore returns the layout root rather than the parent, and
   * attaching is done by addView. parent must be non-null whenever attachToParent is true, or
   * addView throws.
   */
  @NonNull
  public static FragmentMusicDownloadMgrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_music_download_mgr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a layout with a missing view throws only once its root is
    // already inside parent.
    return bind(root);
  }

  /**
   * Accepts a root inflated elsewhere, provided it is a FrameLayout holding every id below. The
   * checks run in field order, so the id reported on failure is the earliest missing one in this
   * sequence, not necessarily the only one.
   */
  @NonNull
  public static FragmentMusicDownloadMgrBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each successful lookup falls through to the next. The final return leaves the method from
    // inside the block, so the code after the closing brace runs only after a break.
    missingId: {
      id = R.id.batch_action_bar;
      // findChildViewById returns null, rather than throwing, when no view under rootView carries
      // the id.
      LinearLayout batchActionBar = ViewBindings.findChildViewById(rootView, id);
      if (batchActionBar == null) {
        break missingId;
      }

      id = R.id.btn_batch_add_playlist;
      TextView btnBatchAddPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchAddPlaylist == null) {
        break missingId;
      }

      id = R.id.btn_batch_delete;
      TextView btnBatchDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchDelete == null) {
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

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.quality_filter_chips;
      ChipGroup qualityFilterChips = ViewBindings.findChildViewById(rootView, id);
      if (qualityFilterChips == null) {
        break missingId;
      }

      id = R.id.quality_filter_scroll;
      HorizontalScrollView qualityFilterScroll = ViewBindings.findChildViewById(rootView, id);
      if (qualityFilterScroll == null) {
        break missingId;
      }

      id = R.id.rv_completed;
      RecyclerView rvCompleted = ViewBindings.findChildViewById(rootView, id);
      if (rvCompleted == null) {
        break missingId;
      }

      id = R.id.rv_downloading;
      RecyclerView rvDownloading = ViewBindings.findChildViewById(rootView, id);
      if (rvDownloading == null) {
        break missingId;
      }

      id = R.id.tv_section_completed;
      TextView tvSectionCompleted = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionCompleted == null) {
        break missingId;
      }

      id = R.id.tv_section_downloading;
      TextView tvSectionDownloading = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionDownloading == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      // The cast is unchecked: a root that is not a FrameLayout fails here with
      // ClassCastException, even when every child was found.
      return new FragmentMusicDownloadMgrBinding((FrameLayout) rootView, batchActionBar,
          btnBatchAddPlaylist, btnBatchDelete, btnCloseSelection, btnSelectAll, emptyView,
          qualityFilterChips, qualityFilterScroll, rvCompleted, rvDownloading, tvSectionCompleted,
          tvSectionDownloading, tvSelectedCount);
    }
    // Example: if batch_action_bar is found but btn_batch_add_playlist is not, id still holds
    // R.id.btn_batch_add_playlist here. The message then ends with id/btn_batch_add_playlist, the
    // full name read from the root's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
