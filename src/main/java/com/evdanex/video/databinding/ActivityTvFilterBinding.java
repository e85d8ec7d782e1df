/*
 * Gives typed access to the views of the activity_tv_filter layout: a back button, five chip-group
 * LinearLayouts, three sort TextViews, five filter and sort section layouts, a progress bar, a
 * results RecyclerView and three text views. Either inflate overload builds the tree from that
 * layout and passes the root to bind. bind looks up all nineteen children by id in a fixed order
 * and then constructs the binding; if any child is absent it throws instead, naming the first id
 * that failed.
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

import com.evdanex.video.R;

/**
 * No field is reassigned after construction, and bind throws before construction if any view is
 * missing, so every public field is non-null for the lifetime of the object.
 */
public final class ActivityTvFilterBinding implements ViewBinding {
  /**
   * Root of the inflated tree, held privately and exposed through getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * A plain LinearLayout, so any children placed in it are added and managed by the caller; this
   * class adds none.
   */
  @NonNull
  public final LinearLayout chipGroupArea;

  @NonNull
  public final LinearLayout chipGroupClass;

  @NonNull
  public final LinearLayout chipGroupSort;

  @NonNull
  public final LinearLayout chipGroupType;

  @NonNull
  public final LinearLayout chipGroupYear;

  /**
   * Each sort option is held as its own TextView field, so the caller can set listeners or
   * selected state on one of them without searching a container.
   */
  @NonNull
  public final TextView chipSortLatest;

  @NonNull
  public final TextView chipSortRecommend;

  @NonNull
  public final TextView chipSortScore;

  @NonNull
  public final LinearLayout layoutAreaFilter;

  @NonNull
  public final LinearLayout layoutClassFilter;

  @NonNull
  public final LinearLayout layoutFilterArea;

  @NonNull
  public final LinearLayout layoutSort;

  @NonNull
  public final LinearLayout layoutYearFilter;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Holds only the reference; the adapter and layout manager must be attached by the caller,
   * because nothing here sets them.
   */
  @NonNull
  public final RecyclerView rvVodList;

  @NonNull
  public final TextView tvNoMore;

  @NonNull
  public final TextView tvResultCount;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so that instances come only from bind; it stores each argument as given, in
   * declaration order, without checking it.
   */
  private ActivityTvFilterBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull LinearLayout chipGroupArea, @NonNull LinearLayout chipGroupClass,
      @NonNull LinearLayout chipGroupSort, @NonNull LinearLayout chipGroupType,
      @NonNull LinearLayout chipGroupYear, @NonNull TextView chipSortLatest,
      @NonNull TextView chipSortRecommend, @NonNull TextView chipSortScore,
      @NonNull LinearLayout layoutAreaFilter, @NonNull LinearLayout layoutClassFilter,
      @NonNull LinearLayout layoutFilterArea, @NonNull LinearLayout layoutSort,
      @NonNull LinearLayout layoutYearFilter, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvVodList, @NonNull TextView tvNoMore,
      @NonNull TextView tvResultCount, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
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
    this.layoutFilterArea = layoutFilterArea;
    this.layoutSort = layoutSort;
    this.layoutYearFilter = layoutYearFilter;
    this.progressBar = progressBar;
    this.rvVodList = rvVodList;
    this.tvNoMore = tvNoMore;
    this.tvResultCount = tvResultCount;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as passing a null parent and false, so the root receives no layout params derived from a
   * parent.
   */
  @NonNull
  public static ActivityTvFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater size the root for that parent
    // without adding it; adding happens only in the branch below.
    View root = inflater.inflate(R.layout.activity_tv_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any root whose descendants carry the nineteen ids, which is how both inflate overloads
   * reuse it.
   */
  @NonNull
  public static ActivityTvFilterBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // Lookups run in the order the fields are declared, so when several views are missing only
      // the earliest one in this order is reported.
      id = R.id.chip_group_area;
      LinearLayout chipGroupArea = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupArea == null) {
        break missingId;
      }

      id = R.id.chip_group_class;
      LinearLayout chipGroupClass = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupClass == null) {
        break missingId;
      }

      id = R.id.chip_group_sort;
      LinearLayout chipGroupSort = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupSort == null) {
        break missingId;
      }

      id = R.id.chip_group_type;
      LinearLayout chipGroupType = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupType == null) {
        break missingId;
      }

      id = R.id.chip_group_year;
      LinearLayout chipGroupYear = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupYear == null) {
        break missingId;
      }

      id = R.id.chip_sort_latest;
      TextView chipSortLatest = ViewBindings.findChildViewById(rootView, id);
      if (chipSortLatest == null) {
        break missingId;
      }

      id = R.id.chip_sort_recommend;
      TextView chipSortRecommend = ViewBindings.findChildViewById(rootView, id);
      if (chipSortRecommend == null) {
        break missingId;
      }

      id = R.id.chip_sort_score;
      TextView chipSortScore = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.layout_filter_area;
      LinearLayout layoutFilterArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutFilterArea == null) {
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

      id = R.id.tv_no_more;
      TextView tvNoMore = ViewBindings.findChildViewById(rootView, id);
      if (tvNoMore == null) {
        break missingId;
      }

      id = R.id.tv_result_count;
      TextView tvResultCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResultCount == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached after all nineteen lookups succeed; the cast requires rootView to be a
      // LinearLayout, so a root of a different type throws a ClassCastException here.
      return new ActivityTvFilterBinding((LinearLayout) rootView, btnBack, chipGroupArea,
          chipGroupClass, chipGroupSort, chipGroupType, chipGroupYear, chipSortLatest,
          chipSortRecommend, chipSortScore, layoutAreaFilter, layoutClassFilter, layoutFilterArea,
          layoutSort, layoutYearFilter, progressBar, rvVodList, tvNoMore, tvResultCount, tvTitle);
    }
    // Only a break reaches this point, leaving id at the failed lookup; for example, if
    // chip_group_sort is the first absent view, id is R.id.chip_group_sort and its resource name,
    // in package:id/name form, ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of building a partial binding, which keeps the non-null guarantee on the
    // fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
