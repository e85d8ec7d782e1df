/*
 * Holds typed references to the ten named child views of the fragment_music_search layout, whose
 * root is a LinearLayout; among them are an EditText, a spinner, a SwipeRefreshLayout and a
 * RecyclerView. Both inflate overloads create the tree and pass its root to bind. bind looks the
 * ids up in a fixed order and constructs the holder only when all ten exist, so each public field
 * is non-null on any instance. The first absent id ends bind with a NullPointerException carrying
 * its resource name.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Implements ViewBinding; getRoot is the interface method through which callers obtain the
 * LinearLayout to display.
 */
public final class FragmentMusicSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as ImageView, not ImageButton. The btn_clear lookup in bind accepts any ImageView
   * subclass, but a view of an unrelated class fails with ClassCastException.
   */
  @NonNull
  public final ImageView btnClear;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ProgressBar progressLoadMore;

  @NonNull
  public final RecyclerView rvResults;

  @NonNull
  public final AppCompatSpinner spinnerSearchType;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvSourceKuwo;

  @NonNull
  public final TextView tvSourceNetease;

  private FragmentMusicSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnClear,
      @NonNull ImageButton btnSearch, @NonNull LinearLayout emptyView, @NonNull EditText etSearch,
      @NonNull ProgressBar progressLoadMore, @NonNull RecyclerView rvResults,
      @NonNull AppCompatSpinner spinnerSearchType, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvSourceKuwo, @NonNull TextView tvSourceNetease) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnSearch = btnSearch;
    this.emptyView = emptyView;
    this.etSearch = etSearch;
    this.progressLoadMore = progressLoadMore;
    this.rvResults = rvResults;
    this.spinnerSearchType = spinnerSearchType;
    this.swipeRefresh = swipeRefresh;
    this.tvSourceKuwo = tvSourceKuwo;
    this.tvSourceNetease = tvSourceNetease;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so nothing is attached and the root's layout_ attributes are not
   * resolved against a container.
   */
  @NonNull
  public static FragmentMusicSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only shapes the root's layout params during inflation, because the inflater is told not
   * to attach. addView attaches afterwards when asked, which requires a non-null parent.
   */
  @NonNull
  public static FragmentMusicSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_music_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs the ten lookups in the order of the fields, so the exception always names the earliest
   * missing id in that order.
   */
  @NonNull
  public static FragmentMusicSearchBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_clear;
      ImageView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_search;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.progress_load_more;
      ProgressBar progressLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (progressLoadMore == null) {
        break missingId;
      }

      // Looked up from rootView, not from swipe_refresh, so rv_results is found wherever it sits
      // beneath the root.
      id = R.id.rv_results;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
        break missingId;
      }

      id = R.id.spinner_search_type;
      AppCompatSpinner spinnerSearchType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSearchType == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tv_source_kuwo;
      TextView tvSourceKuwo = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceKuwo == null) {
        break missingId;
      }

      id = R.id.tv_source_netease;
      TextView tvSourceNetease = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceNetease == null) {
        break missingId;
      }

      // Reached only when all ten views were found. A root that is not a LinearLayout still fails
      // this cast with ClassCastException.
      return new FragmentMusicSearchBinding((LinearLayout) rootView, btnClear, btnSearch, emptyView,
          etSearch, progressLoadMore, rvResults, spinnerSearchType, swipeRefresh, tvSourceKuwo,
          tvSourceNetease);
    }
    // Example: if btn_clear, btn_search and empty_view are present but et_search is absent, id
    // holds R.id.et_search here. The message then ends with id/et_search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
