/*
 * Binds the views of the fragment_yangshi_search layout so callers reach them through typed fields
 * instead of repeated ID lookups. A caller either inflates the layout with one of the inflate
 * overloads, which hands the new root to bind, or passes an existing root straight to bind. bind
 * resolves eleven child views by ID in a fixed order and stores them, with the root, in final
 * fields. If any one is absent it throws a NullPointerException that names the first missing ID.
 * Once built, a binding always refers to the views of that one tree.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class FragmentYangshiSearchBinding implements ViewBinding {
  /**
   * Held as a LinearLayout because bind casts the given root to that type; getRoot returns this
   * same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnClear;

  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final TextView chipAll;

  @NonNull
  public final TextView chipNovel;

  @NonNull
  public final LinearLayout chipRow;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvResults;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvLoadPercent;

  /**
   * Private, so bind is the only way to obtain an instance, and it passes nothing here until every
   * lookup has returned a non-null view.
   */
  private FragmentYangshiSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnClear,
      @NonNull TextView btnSearch, @NonNull TextView chipAll, @NonNull TextView chipNovel,
      @NonNull LinearLayout chipRow, @NonNull EditText etSearch, @NonNull LinearLayout layoutEmpty,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvResults, @NonNull TextView tvEmpty,
      @NonNull TextView tvLoadPercent) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnSearch = btnSearch;
    this.chipAll = chipAll;
    this.chipNovel = chipNovel;
    this.chipRow = chipRow;
    this.etSearch = etSearch;
    this.layoutEmpty = layoutEmpty;
    this.progressBar = progressBar;
    this.rvResults = rvResults;
    this.tvEmpty = tvEmpty;
    this.tvLoadPercent = tvLoadPercent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentYangshiSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root gets no layout params from a parent
    // and stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentYangshiSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build the root's layout params
    // from parent, while the attaching itself is done below; if attachToParent is true, parent
    // must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_yangshi_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout missing any required child fails on inflation
    // rather than later at first use.
    return bind(root);
  }

  @NonNull
  public static FragmentYangshiSearchBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // id is reassigned before each lookup so that, on a break, it still holds the ID whose
      // lookup just failed; if several views are missing, only the first in this order is
      // reported.
      id = R.id.btn_clear;
      ImageView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_search;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.chip_all;
      TextView chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chip_novel;
      TextView chipNovel = ViewBindings.findChildViewById(rootView, id);
      if (chipNovel == null) {
        break missingId;
      }

      id = R.id.chip_row;
      LinearLayout chipRow = ViewBindings.findChildViewById(rootView, id);
      if (chipRow == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_results;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_load_percent;
      TextView tvLoadPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadPercent == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new FragmentYangshiSearchBinding((LinearLayout) rootView, btnClear, btnSearch, chipAll,
          chipNovel, chipRow, etSearch, layoutEmpty, progressBar, rvResults, tvEmpty,
          tvLoadPercent);
    }
    // For example, if chip_row is absent, id still equals R.id.chip_row, so the message ends with
    // its resource name in package:type/entry form, such as com.evdanex.video:id/chip_row.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
