/*
 * Gives typed access to the views of the fragment_yangshi_bookstore layout, whose root is a
 * LinearLayout. inflate builds the layout and forwards the root to bind, while bind can also be
 * called directly on a tree built elsewhere. bind searches for eleven children by id in a fixed
 * order, constructs the binding only if every one is found, and otherwise throws a
 * NullPointerException naming the first id that was absent. The resulting object holds only these
 * final view references and the root returned by getRoot.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Instances exist only through bind, because the constructor is private, so every public field is
 * set and non-null.
 */
public final class FragmentYangshiBookstoreBinding implements ViewBinding {
  /**
   * The LinearLayout root, reached through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HorizontalScrollView hsvRankCategories;

  @NonNull
  public final HorizontalScrollView hsvRankMolds;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final LinearLayout llCategories;

  @NonNull
  public final LinearLayout llChannels;

  @NonNull
  public final LinearLayout llRankMolds;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvBooks;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvLoadPercent;

  private FragmentYangshiBookstoreBinding(@NonNull LinearLayout rootView,
      @NonNull HorizontalScrollView hsvRankCategories,
      @NonNull HorizontalScrollView hsvRankMolds, @NonNull LinearLayout layoutEmpty,
      @NonNull LinearLayout llCategories, @NonNull LinearLayout llChannels,
      @NonNull LinearLayout llRankMolds, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvBooks, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvEmpty, @NonNull TextView tvLoadPercent) {
    this.rootView = rootView;
    this.hsvRankCategories = hsvRankCategories;
    this.hsvRankMolds = hsvRankMolds;
    this.layoutEmpty = layoutEmpty;
    this.llCategories = llCategories;
    this.llChannels = llChannels;
    this.llRankMolds = llRankMolds;
    this.progressBar = progressBar;
    this.rvBooks = rvBooks;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
    this.tvLoadPercent = tvLoadPercent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root receives no container layout params and is left
   * detached.
   */
  @NonNull
  public static FragmentYangshiBookstoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is always false when inflating, so the returned view is the layout root rather
   * than the parent. A non-null parent still supplies layout params, and when attachToParent is
   * true the root is added with addView, which needs that parent to be non-null.
   */
  @NonNull
  public static FragmentYangshiBookstoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_yangshi_bookstore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree containing these ids, provided rootView is a LinearLayout. Otherwise the
   * cast in the constructor call throws ClassCastException once every lookup has passed.
   */
  @NonNull
  public static FragmentYangshiBookstoreBinding bind(@NonNull View rootView) {
    // Setting id before each lookup means a break leaves the offending id in place. This gives all
    // eleven checks one shared failure path after the labeled block.
    int id;
    missingId: {
      id = R.id.hsv_rank_categories;
      HorizontalScrollView hsvRankCategories = ViewBindings.findChildViewById(rootView, id);
      if (hsvRankCategories == null) {
        break missingId;
      }

      id = R.id.hsv_rank_molds;
      HorizontalScrollView hsvRankMolds = ViewBindings.findChildViewById(rootView, id);
      if (hsvRankMolds == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.ll_categories;
      LinearLayout llCategories = ViewBindings.findChildViewById(rootView, id);
      if (llCategories == null) {
        break missingId;
      }

      id = R.id.ll_channels;
      LinearLayout llChannels = ViewBindings.findChildViewById(rootView, id);
      if (llChannels == null) {
        break missingId;
      }

      id = R.id.ll_rank_molds;
      LinearLayout llRankMolds = ViewBindings.findChildViewById(rootView, id);
      if (llRankMolds == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_books;
      RecyclerView rvBooks = ViewBindings.findChildViewById(rootView, id);
      if (rvBooks == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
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

      // Reached only when none of the eleven lookups returned null.
      return new FragmentYangshiBookstoreBinding((LinearLayout) rootView, hsvRankCategories,
          hsvRankMolds, layoutEmpty, llCategories, llChannels, llRankMolds, progressBar, rvBooks,
          swipeRefresh, tvEmpty, tvLoadPercent);
    }
    // Example: if swipe_refresh is absent, the checks for the first eight ids pass, id still holds
    // R.id.swipe_refresh, and the message ends with a resource name of the form
    // package:id/swipe_refresh.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
