/*
 * Binds the fragment_pan_search layout, exposing an EditText, three ImageButtons, nine Chips, two
 * ChipGroups, two LinearLayouts, a ProgressBar and a RecyclerView as public final fields. Callers
 * get an instance either from inflate, which inflates the layout and hands its root to bind, or
 * from bind on an existing root. bind looks up all nineteen views in a fixed order, stopping at
 * the first absent one with a NullPointerException that names its id, so a returned instance never
 * holds a null field. The root must be a LinearLayout; getRoot returns it.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

/**
 * 网盘搜索Fragment的viewBinding
 */
public final class FragmentPanSearchBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the inflated root to LinearLayout, so a different root type
   * fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClear;

  @NonNull
  public final ImageButton btnClearHistory;

  @NonNull
  public final ImageButton btnSearch;

  /**
   * Each Chip is bound by its own id wherever it sits under the root; bind does not check which
   * ChipGroup, if any, contains it.
   */
  @NonNull
  public final Chip chip115;

  @NonNull
  public final Chip chipAliyun;

  @NonNull
  public final Chip chipAll;

  @NonNull
  public final Chip chipBaidu;

  @NonNull
  public final ChipGroup chipGroupFilter;

  @NonNull
  public final ChipGroup chipGroupHistory;

  @NonNull
  public final Chip chipMagnet;

  @NonNull
  public final Chip chipQuark;

  @NonNull
  public final Chip chipTianyi;

  @NonNull
  public final Chip chipUc;

  @NonNull
  public final Chip chipXunlei;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final LinearLayout layoutHistory;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvResults;

  private FragmentPanSearchBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnClear, @NonNull ImageButton btnClearHistory,
      @NonNull ImageButton btnSearch, @NonNull Chip chip115, @NonNull Chip chipAliyun,
      @NonNull Chip chipAll, @NonNull Chip chipBaidu, @NonNull ChipGroup chipGroupFilter,
      @NonNull ChipGroup chipGroupHistory, @NonNull Chip chipMagnet, @NonNull Chip chipQuark,
      @NonNull Chip chipTianyi, @NonNull Chip chipUc, @NonNull Chip chipXunlei,
      @NonNull EditText etSearch, @NonNull LinearLayout layoutEmpty, @NonNull LinearLayout layoutHistory,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvResults) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnClearHistory = btnClearHistory;
    this.btnSearch = btnSearch;
    this.chip115 = chip115;
    this.chipAliyun = chipAliyun;
    this.chipAll = chipAll;
    this.chipBaidu = chipBaidu;
    this.chipGroupFilter = chipGroupFilter;
    this.chipGroupHistory = chipGroupHistory;
    this.chipMagnet = chipMagnet;
    this.chipQuark = chipQuark;
    this.chipTianyi = chipTianyi;
    this.chipUc = chipUc;
    this.chipXunlei = chipXunlei;
    this.etSearch = etSearch;
    this.layoutEmpty = layoutEmpty;
    this.layoutHistory = layoutHistory;
    this.progressBar = progressBar;
    this.rvResults = rvResults;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPanSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment; the root has no parent-derived
    // layout parameters and must be attached by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPanSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the returned view is the layout root that bind expects, not
    // the parent; parent still supplies layout parameters. attachToParent true with a null parent
    // makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_pan_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attachment happens before binding, so a failed bind leaves the root already inside parent.
    return bind(root);
  }

  @NonNull
  public static FragmentPanSearchBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Falling out of this block is only possible through a break, since its last statement
    // returns. For example, if chip_group_filter is missing, seven lookups pass first, id holds
    // R.id.chip_group_filter at the break, and the exception names it.
    missingId: {
      id = R.id.btn_clear;
      ImageButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_clear_history;
      ImageButton btnClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnClearHistory == null) {
        break missingId;
      }

      id = R.id.btn_search;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.chip_115;
      Chip chip115 = ViewBindings.findChildViewById(rootView, id);
      if (chip115 == null) {
        break missingId;
      }

      id = R.id.chip_aliyun;
      Chip chipAliyun = ViewBindings.findChildViewById(rootView, id);
      if (chipAliyun == null) {
        break missingId;
      }

      id = R.id.chip_all;
      Chip chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chip_baidu;
      Chip chipBaidu = ViewBindings.findChildViewById(rootView, id);
      if (chipBaidu == null) {
        break missingId;
      }

      id = R.id.chip_group_filter;
      ChipGroup chipGroupFilter = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupFilter == null) {
        break missingId;
      }

      id = R.id.chip_group_history;
      ChipGroup chipGroupHistory = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupHistory == null) {
        break missingId;
      }

      id = R.id.chip_magnet;
      Chip chipMagnet = ViewBindings.findChildViewById(rootView, id);
      if (chipMagnet == null) {
        break missingId;
      }

      id = R.id.chip_quark;
      Chip chipQuark = ViewBindings.findChildViewById(rootView, id);
      if (chipQuark == null) {
        break missingId;
      }

      id = R.id.chip_tianyi;
      Chip chipTianyi = ViewBindings.findChildViewById(rootView, id);
      if (chipTianyi == null) {
        break missingId;
      }

      id = R.id.chip_uc;
      Chip chipUc = ViewBindings.findChildViewById(rootView, id);
      if (chipUc == null) {
        break missingId;
      }

      id = R.id.chip_xunlei;
      Chip chipXunlei = ViewBindings.findChildViewById(rootView, id);
      if (chipXunlei == null) {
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

      id = R.id.layout_history;
      LinearLayout layoutHistory = ViewBindings.findChildViewById(rootView, id);
      if (layoutHistory == null) {
        break missingId;
      }

      // R.id.progress_bar is also looked up by other bindings; the search covers only rootView's
      // descendants, so only a view under this root satisfies it.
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

      // The cast is applied only after all nineteen views were found, so a wrong root type
      // surfaces after, not before, the id checks.
      return new FragmentPanSearchBinding((LinearLayout) rootView, btnClear, btnClearHistory,
          btnSearch, chip115, chipAliyun, chipAll, chipBaidu, chipGroupFilter, chipGroupHistory,
          chipMagnet, chipQuark, chipTianyi, chipUc, chipXunlei, etSearch, layoutEmpty,
          layoutHistory, progressBar, rvResults);
    }
    // Only the first absent id is reported; getResourceName converts it to a readable resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
