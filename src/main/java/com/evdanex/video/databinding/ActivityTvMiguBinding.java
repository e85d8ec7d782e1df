/*
 * Gathers the child views of the activity_tv_migu layout into one object with a typed field per
 * view, so callers reach them without repeated lookups. Both inflate overloads create the layout
 * and end in bind, and bind can also be called on a root inflated elsewhere. bind resolves nine
 * child views by ID in a fixed order and constructs the holder only when every one is found.
 * Otherwise it throws, naming the first ID that failed. After construction the holder keeps no
 * state beyond these references.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ActivityTvMiguBinding implements ViewBinding {
  /**
   * The root view exactly as passed to bind, returned by getRoot as a LinearLayout rather than a
   * plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnSourceAggregated;

  @NonNull
  public final TextView btnSourceExternal;

  @NonNull
  public final TextView btnSourceMigu;

  @NonNull
  public final FrameLayout channelContainer;

  @NonNull
  public final LinearLayout loadingIndicator;

  @NonNull
  public final TextView loadingProgressText;

  @NonNull
  public final RecyclerView rvCategories;

  @NonNull
  public final LinearLayout sourceSwitcherContainer;

  /**
   * Private, so bind is the only source of instances, which is what lets every public field be
   * non-null.
   */
  private ActivityTvMiguBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnSourceAggregated, @NonNull TextView btnSourceExternal,
      @NonNull TextView btnSourceMigu, @NonNull FrameLayout channelContainer,
      @NonNull LinearLayout loadingIndicator, @NonNull TextView loadingProgressText,
      @NonNull RecyclerView rvCategories, @NonNull LinearLayout sourceSwitcherContainer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSourceAggregated = btnSourceAggregated;
    this.btnSourceExternal = btnSourceExternal;
    this.btnSourceMigu = btnSourceMigu;
    this.channelContainer = channelContainer;
    this.loadingIndicator = loadingIndicator;
    this.loadingProgressText = loadingProgressText;
    this.rvCategories = rvCategories;
    this.sourceSwitcherContainer = sourceSwitcherContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvMiguBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvMiguBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here, so the parent only supplies layout params. Attaching happens
    // separately below, and bind receives the inflated root, not the parent.
    View root = inflater.inflate(R.layout.activity_tv_migu, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true. The view is added before bind runs,
      // so it stays attached even if bind then throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvMiguBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so a null result breaks out with id naming the view
    // that failed, and the later lookups are skipped.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_source_aggregated;
      TextView btnSourceAggregated = ViewBindings.findChildViewById(rootView, id);
      if (btnSourceAggregated == null) {
        break missingId;
      }

      id = R.id.btn_source_external;
      TextView btnSourceExternal = ViewBindings.findChildViewById(rootView, id);
      if (btnSourceExternal == null) {
        break missingId;
      }

      id = R.id.btn_source_migu;
      TextView btnSourceMigu = ViewBindings.findChildViewById(rootView, id);
      if (btnSourceMigu == null) {
        break missingId;
      }

      id = R.id.channel_container;
      FrameLayout channelContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelContainer == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      LinearLayout loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.loading_progress_text;
      TextView loadingProgressText = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressText == null) {
        break missingId;
      }

      id = R.id.rv_categories;
      RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvCategories == null) {
        break missingId;
      }

      id = R.id.source_switcher_container;
      LinearLayout sourceSwitcherContainer = ViewBindings.findChildViewById(rootView, id);
      if (sourceSwitcherContainer == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the root itself must be a LinearLayout for
      // this cast to pass.
      return new ActivityTvMiguBinding((LinearLayout) rootView, btnBack, btnSourceAggregated,
          btnSourceExternal, btnSourceMigu, channelContainer, loadingIndicator,
          loadingProgressText, rvCategories, sourceSwitcherContainer);
    }
    // For example, if rv_categories is absent, the first seven lookups pass, id ends as
    // R.id.rv_categories, and the message ends with a name of the form package:id/rv_categories.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
