/*
 * Binds the fragment_playlist_bottom_sheet layout, exposing a LinearLayout, five ImageButtons, a
 * RecyclerView and a TextView as public final fields. inflate inflates the layout and passes its
 * root to bind, and bind can also be called on an existing root. bind looks up the eight views in
 * order and either builds the instance or throws a NullPointerException naming the first absent
 * id, so every field of a returned instance is non-null. The root must be a LinearLayout, which
 * getRoot returns.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * PlaylistBottomSheet的viewBinding
 */
public final class FragmentPlaylistBottomSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound like any other view; nothing here shows or hides it, so its visibility is entirely up to
   * callers.
   */
  @NonNull
  public final LinearLayout batchActionBar;

  @NonNull
  public final ImageButton btnBatchRemovePlaylist;

  @NonNull
  public final ImageButton btnClear;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnCloseSelectionPlaylist;

  @NonNull
  public final ImageButton btnSelectAllPlaylist;

  @NonNull
  public final RecyclerView rvPlaylist;

  @NonNull
  public final TextView tvPlaylistTitle;

  /**
   * Reached only from bind once all eight lookups have succeeded.
   */
  private FragmentPlaylistBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout batchActionBar, @NonNull ImageButton btnBatchRemovePlaylist,
      @NonNull ImageButton btnClear, @NonNull ImageButton btnClose,
      @NonNull ImageButton btnCloseSelectionPlaylist, @NonNull ImageButton btnSelectAllPlaylist,
      @NonNull RecyclerView rvPlaylist, @NonNull TextView tvPlaylistTitle) {
    this.rootView = rootView;
    this.batchActionBar = batchActionBar;
    this.btnBatchRemovePlaylist = btnBatchRemovePlaylist;
    this.btnClear = btnClear;
    this.btnClose = btnClose;
    this.btnCloseSelectionPlaylist = btnCloseSelectionPlaylist;
    this.btnSelectAllPlaylist = btnSelectAllPlaylist;
    this.rvPlaylist = rvPlaylist;
    this.tvPlaylistTitle = tvPlaylistTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaylistBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaylistBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so inflate returns the layout root that bind needs; parent only
    // supplies layout parameters. With attachToParent true, a null parent makes addView throw a
    // NullPointerException, and the root stays attached even if bind later throws.
    View root = inflater.inflate(R.layout.fragment_playlist_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaylistBottomSheetBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The block's last statement returns, so the code after it runs only on a break. For example,
    // if btn_close_selection_playlist is missing, four lookups succeed first and the exception
    // names that id.
    missingId: {
      id = R.id.batch_action_bar;
      LinearLayout batchActionBar = ViewBindings.findChildViewById(rootView, id);
      if (batchActionBar == null) {
        break missingId;
      }

      id = R.id.btn_batch_remove_playlist;
      ImageButton btnBatchRemovePlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchRemovePlaylist == null) {
        break missingId;
      }

      id = R.id.btn_clear;
      ImageButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_close_selection_playlist;
      ImageButton btnCloseSelectionPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSelectionPlaylist == null) {
        break missingId;
      }

      id = R.id.btn_select_all_playlist;
      ImageButton btnSelectAllPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAllPlaylist == null) {
        break missingId;
      }

      id = R.id.rv_playlist;
      RecyclerView rvPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (rvPlaylist == null) {
        break missingId;
      }

      id = R.id.tv_playlist_title;
      TextView tvPlaylistTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise a ClassCastException is thrown even though
      // every child was found.
      return new FragmentPlaylistBottomSheetBinding((LinearLayout) rootView, batchActionBar,
          btnBatchRemovePlaylist, btnClear, btnClose, btnCloseSelectionPlaylist,
          btnSelectAllPlaylist, rvPlaylist, tvPlaylistTitle);
    }
    // getResourceName renders the stored id as a readable resource name; later missing views are
    // not checked or reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
