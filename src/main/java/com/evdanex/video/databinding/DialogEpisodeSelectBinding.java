/*
 * Gives typed access to the dialog_episode_select layout, whose root is a ConstraintLayout, and to
 * nine descendants: an ImageButton, three MaterialButtons, two LinearLayouts, a RecyclerView, a
 * TabLayout and a TextView. inflate builds the tree and hands it to bind, while bind can also wrap
 * a tree built elsewhere. bind resolves every id in a fixed order and stops with an exception at
 * the first one not found. Otherwise it passes all nine views to the private constructor, so every
 * field of a returned binding is set.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class DialogEpisodeSelectBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout, so getRoot returns that type and bind requires the root of the tree
   * to be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  /**
   * The binding sets no click listeners on any button and never updates tvSelectedCount; callers
   * do both.
   */
  @NonNull
  public final MaterialButton btnConfirmDownload;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final MaterialButton btnSelectInverse;

  @NonNull
  public final LinearLayout layoutButtons;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final TabLayout tabLayoutSources;

  @NonNull
  public final TextView tvSelectedCount;

  /**
   * Private; bind is its only caller, after every lookup has returned a view.
   */
  private DialogEpisodeSelectBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnClose, @NonNull MaterialButton btnConfirmDownload,
      @NonNull MaterialButton btnSelectAll, @NonNull MaterialButton btnSelectInverse,
      @NonNull LinearLayout layoutButtons, @NonNull LinearLayout layoutHeader,
      @NonNull RecyclerView rvEpisodes, @NonNull TabLayout tabLayoutSources,
      @NonNull TextView tvSelectedCount) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnConfirmDownload = btnConfirmDownload;
    this.btnSelectAll = btnSelectAll;
    this.btnSelectInverse = btnSelectInverse;
    this.layoutButtons = layoutButtons;
    this.layoutHeader = layoutHeader;
    this.rvEpisodes = rvEpisodes;
    this.tabLayoutSources = tabLayoutSources;
    this.tvSelectedCount = tvSelectedCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root stays detached and gets no parent layout params.
   */
  @NonNull
  public static DialogEpisodeSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEpisodeSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when parent is given, so parent only provides layout params and
    // attaching waits for addView.
    View root = inflater.inflate(R.layout.dialog_episode_select, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup result is cast to the field's declared type, so a view of the wrong class under
   * one of these ids throws ClassCastException instead of the missing-view exception.
   */
  @NonNull
  public static DialogEpisodeSelectBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in "id".
    int id;
    missingId: {
      // btn_close is checked first and tv_selected_count last, so a tree missing both rv_episodes
      // and tab_layout_sources fails naming rv_episodes.
      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_confirm_download;
      MaterialButton btnConfirmDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmDownload == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      MaterialButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btn_select_inverse;
      MaterialButton btnSelectInverse = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectInverse == null) {
        break missingId;
      }

      id = R.id.layout_buttons;
      LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.layout_header;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.rv_episodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.tab_layout_sources;
      TabLayout tabLayoutSources = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutSources == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout here; a LinearLayout or other root throws
      // ClassCastException even with all views present.
      return new DialogEpisodeSelectBinding((ConstraintLayout) rootView, btnClose,
          btnConfirmDownload, btnSelectAll, btnSelectInverse, layoutButtons, layoutHeader,
          rvEpisodes, tabLayoutSources, tvSelectedCount);
    }
    // getResourceName maps the id to its full package:type/entry name so the message identifies
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
