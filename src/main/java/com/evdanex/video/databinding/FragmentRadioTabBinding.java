/*
 * Binds the fragment_radio_tab layout, exposing a LinearLayout, two ProgressBars, a RecyclerView,
 * a SwipeRefreshLayout and a TextView as public final fields. inflate inflates the layout and
 * hands its root to bind; bind checks the six views in order and throws a NullPointerException
 * naming the first absent id, so a returned instance has no null fields. The root itself must be a
 * LinearLayout.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * 电台/Radio分类Tab的viewBinding
 */
public final class FragmentRadioTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutLoadMore;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressLoadMore;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * swipeRefresh is found among the root's descendants rather than being the root, so the
   * LinearLayout cast in bind applies to the outer container.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Called only from bind after all six lookups returned non-null views.
   */
  private FragmentRadioTabBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutLoadMore, @NonNull ProgressBar progressBar,
      @NonNull ProgressBar progressLoadMore, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.layoutLoadMore = layoutLoadMore;
    this.progressBar = progressBar;
    this.progressLoadMore = progressLoadMore;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRadioTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRadioTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the layout root, not parent, reaches bind; parent only
    // provides layout parameters. attachToParent true with a null parent throws a
    // NullPointerException from addView.
    View root = inflater.inflate(R.layout.fragment_radio_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRadioTabBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A break skips the return at the end of the block. For example, if swipe_refresh is missing,
    // four lookups pass and the exception names swipe_refresh.
    missingId: {
      id = R.id.layout_load_more;
      LinearLayout layoutLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoadMore == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_load_more;
      ProgressBar progressLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (progressLoadMore == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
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

      return new FragmentRadioTabBinding((LinearLayout) rootView, layoutLoadMore, progressBar,
          progressLoadMore, recyclerView, swipeRefresh, tvEmpty);
    }
    // Only the first missing id is converted to a resource name and reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
