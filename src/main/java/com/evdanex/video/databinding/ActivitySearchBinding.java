/*
 * Wraps the activity_search layout: a search button and text field, a history container, a
 * progress bar, four RecyclerViews, a TabLayout and a Material toolbar, all below a LinearLayout
 * root. inflate creates the tree and passes it to bind. bind checks ten ids in a fixed order and
 * builds the binding only when all of them resolve, otherwise it throws with the first missing id.
 * How the four lists are filled and switched between is left to the caller.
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
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import com.evdanex.video.R;

/**
 * Binds activity_search, whose root must be a LinearLayout: the toolbar with the search box, the film/actor tabs, history and hot words, and the two result lists.
 */
public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An ImageButton, so the layout element for btn_search must be an ImageButton or a subclass of
   * it.
   */
  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final EditText etSearch;

  /**
   * layoutHistory and rvHistory come from separate ids; bind does not check that one contains the
   * other.
   */
  @NonNull
  public final LinearLayout layoutHistory;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * rvActorResults, rvHistory, rvHot and rvResults are four independent RecyclerViews; no adapter
   * or layout manager is set on any of them here.
   */
  @NonNull
  public final RecyclerView rvActorResults;

  @NonNull
  public final RecyclerView rvHistory;

  @NonNull
  public final RecyclerView rvHot;

  @NonNull
  public final RecyclerView rvResults;

  /**
   * The Material TabLayout from tab_layout; no tab listener or tabs are set up in this class.
   */
  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Several parameters are RecyclerViews in a row, so the call in bind must keep them in this
   * order or the fields would point at the wrong lists without any compile error.
   */
  private ActivitySearchBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnSearch, @NonNull EditText etSearch, @NonNull LinearLayout layoutHistory, @NonNull ProgressBar progressBar, @NonNull RecyclerView rvActorResults, @NonNull RecyclerView rvHistory, @NonNull RecyclerView rvHot, @NonNull RecyclerView rvResults, @NonNull TabLayout tabLayout, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.layoutHistory = layoutHistory;
    this.progressBar = progressBar;
    this.rvActorResults = rvActorResults;
    this.rvHistory = rvHistory;
    this.rvHot = rvHot;
    this.rvResults = rvResults;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is detached and its own layout params are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attach false applies parent's layout params while leaving
    // attachment to the branch below.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btn_search;
      // Searches below rootView only; the root element's own id is never matched.
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.layout_history;
      LinearLayout layoutHistory = ViewBindings.findChildViewById(rootView, id);
      if (layoutHistory == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_actor_results;
      // If rv_actor_results is missing, rv_history, rv_hot and rv_results are not looked up at
      // all, and only rv_actor_results is reported.
      RecyclerView rvActorResults = ViewBindings.findChildViewById(rootView, id);
      if (rvActorResults == null) {
        break missingId;
      }

      id = R.id.rv_history;
      RecyclerView rvHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvHistory == null) {
        break missingId;
      }

      id = R.id.rv_hot;
      RecyclerView rvHot = ViewBindings.findChildViewById(rootView, id);
      if (rvHot == null) {
        break missingId;
      }

      id = R.id.rv_results;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast to LinearLayout fails with ClassCastException if the layout's top element has
      // another type.
      return new ActivitySearchBinding((LinearLayout) rootView, btnSearch, etSearch, layoutHistory, progressBar, rvActorResults, rvHistory, rvHot, rvResults, tabLayout, toolbar);
    }
    // For a layout lacking et_search, id still equals R.id.et_search here, so the exception text
    // ends with that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
