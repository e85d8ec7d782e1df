/*
 * Resolves the nineteen child views of the activity_filter layout once and exposes them as public
 * final fields. inflate creates the layout and hands the root to bind, and bind can also wrap a
 * root that was inflated elsewhere. bind checks ids in alphabetical order and builds the holder
 * only when all are present; otherwise it throws with the first missing id's resource name. The
 * holder keeps no other state, so calling bind again on the same root just returns a new holder
 * pointing at the same views.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import com.evdanex.video.R;

/**
 * Binds activity_filter, whose root must be a LinearLayout: the toolbar, the filter panel with its chip rows and sort chips, the result list and its status views.
 */
public final class ActivityFilterBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to it; getRoot returns this value.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnToggleFilter;

  @NonNull
  public final ChipGroup chipGroupArea;

  @NonNull
  public final ChipGroup chipGroupClass;

  /**
   * Sort is bound both as this group and as the three individual sort chips, so callers get the
   * container and each chip without further lookups.
   */
  @NonNull
  public final ChipGroup chipGroupSort;

  @NonNull
  public final ChipGroup chipGroupType;

  @NonNull
  public final ChipGroup chipGroupYear;

  @NonNull
  public final Chip chipSortLatest;

  @NonNull
  public final Chip chipSortRecommend;

  @NonNull
  public final Chip chipSortScore;

  /**
   * Area, class, year and sort each have a layout field next to their chip group; type has none,
   * so it is reachable only through chipGroupType.
   */
  @NonNull
  public final LinearLayout layoutAreaFilter;

  @NonNull
  public final LinearLayout layoutClassFilter;

  @NonNull
  public final LinearLayout layoutFilterContent;

  @NonNull
  public final LinearLayout layoutSort;

  @NonNull
  public final LinearLayout layoutYearFilter;

  /**
   * Uses the id progress_bar, the same name as in other layouts in this package; each binding
   * searches only under its own root, so the shared name does not clash.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvVodList;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvNoMore;

  @NonNull
  public final TextView tvResultCount;

  private ActivityFilterBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnToggleFilter, @NonNull ChipGroup chipGroupArea, @NonNull ChipGroup chipGroupClass, @NonNull ChipGroup chipGroupSort, @NonNull ChipGroup chipGroupType, @NonNull ChipGroup chipGroupYear, @NonNull Chip chipSortLatest, @NonNull Chip chipSortRecommend, @NonNull Chip chipSortScore, @NonNull LinearLayout layoutAreaFilter, @NonNull LinearLayout layoutClassFilter, @NonNull LinearLayout layoutFilterContent, @NonNull LinearLayout layoutSort, @NonNull LinearLayout layoutYearFilter, @NonNull ProgressBar progressBar, @NonNull RecyclerView rvVodList, @NonNull MaterialToolbar toolbar, @NonNull TextView tvNoMore, @NonNull TextView tvResultCount) {
    this.rootView = rootView;
    this.btnToggleFilter = btnToggleFilter;
    this.chipGroupArea = chipGroupArea;
    this.chipGroupClass = chipGroupClass;
    this.chipGroupSort = chipGroupSort;
    this.chipGroupType = chipGroupType;
    this.chipGroupYear = chipGroupYear;
    this.chipSortLatest = chipSortLatest;
    this.chipSortRecommend = chipSortRecommend;
    this.chipSortScore = chipSortScore;
    this.layoutAreaFilter = layoutAreaFilter;
    this.layoutClassFilter = layoutClassFilter;
    this.layoutFilterContent = layoutFilterContent;
    this.layoutSort = layoutSort;
    this.layoutYearFilter = layoutYearFilter;
    this.progressBar = progressBar;
    this.rvVodList = rvVodList;
    this.toolbar = toolbar;
    this.tvNoMore = tvNoMore;
    this.tvResultCount = tvResultCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attach false gives a root with no parent layout params, ready for the
    // caller to place itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attachToParent is true, because attaching inside inflate would
    // make it return the parent; the root is added by hand just after.
    View root = inflater.inflate(R.layout.activity_filter, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFilterBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // First of nineteen checks; ids go in alphabetical order, so if several views are absent
      // only the alphabetically first is reported.
      id = R.id.btn_toggle_filter;
      ImageButton btnToggleFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleFilter == null) {
        break missingId;
      }

      id = R.id.chip_group_area;
      ChipGroup chipGroupArea = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupArea == null) {
        break missingId;
      }

      id = R.id.chip_group_class;
      ChipGroup chipGroupClass = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupClass == null) {
        break missingId;
      }

      id = R.id.chip_group_sort;
      ChipGroup chipGroupSort = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupSort == null) {
        break missingId;
      }

      id = R.id.chip_group_type;
      ChipGroup chipGroupType = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupType == null) {
        break missingId;
      }

      id = R.id.chip_group_year;
      ChipGroup chipGroupYear = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupYear == null) {
        break missingId;
      }

      id = R.id.chip_sort_latest;
      Chip chipSortLatest = ViewBindings.findChildViewById(rootView, id);
      if (chipSortLatest == null) {
        break missingId;
      }

      id = R.id.chip_sort_recommend;
      Chip chipSortRecommend = ViewBindings.findChildViewById(rootView, id);
      if (chipSortRecommend == null) {
        break missingId;
      }

      id = R.id.chip_sort_score;
      Chip chipSortScore = ViewBindings.findChildViewById(rootView, id);
      if (chipSortScore == null) {
        break missingId;
      }

      id = R.id.layout_area_filter;
      LinearLayout layoutAreaFilter = ViewBindings.findChildViewById(rootView, id);
      if (layoutAreaFilter == null) {
        break missingId;
      }

      id = R.id.layout_class_filter;
      LinearLayout layoutClassFilter = ViewBindings.findChildViewById(rootView, id);
      if (layoutClassFilter == null) {
        break missingId;
      }

      id = R.id.layout_filter_content;
      LinearLayout layoutFilterContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutFilterContent == null) {
        break missingId;
      }

      id = R.id.layout_sort;
      LinearLayout layoutSort = ViewBindings.findChildViewById(rootView, id);
      if (layoutSort == null) {
        break missingId;
      }

      id = R.id.layout_year_filter;
      LinearLayout layoutYearFilter = ViewBindings.findChildViewById(rootView, id);
      if (layoutYearFilter == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_vod_list;
      RecyclerView rvVodList = ViewBindings.findChildViewById(rootView, id);
      if (rvVodList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_no_more;
      TextView tvNoMore = ViewBindings.findChildViewById(rootView, id);
      if (tvNoMore == null) {
        break missingId;
      }

      // Last check, so reaching it means the other eighteen were found; if it fails, id still
      // holds R.id.tv_result_count and the message ends in id/tv_result_count.
      id = R.id.tv_result_count;
      TextView tvResultCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResultCount == null) {
        break missingId;
      }

      // The root cast happens only after every child is found, so a wrong root type shows as
      // ClassCastException, not the missing-view error.
      return new ActivityFilterBinding((LinearLayout) rootView, btnToggleFilter, chipGroupArea, chipGroupClass, chipGroupSort, chipGroupType, chipGroupYear, chipSortLatest, chipSortRecommend, chipSortScore, layoutAreaFilter, layoutClassFilter, layoutFilterContent, layoutSort, layoutYearFilter, progressBar, rvVodList, toolbar, tvNoMore, tvResultCount);
    }
    // Reached only by break; id is the lookup that failed, and getResourceName turns it into a
    // package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
