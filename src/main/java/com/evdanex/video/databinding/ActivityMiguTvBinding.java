/*
 * Gives its screen typed access to eleven child views of activity_migu_tv: close and settings
 * buttons, three source views, four loading views, and the tab strip with its pager. inflate makes
 * the layout detached, optionally adds it to a parent, and hands the root to bind. bind checks ids
 * in alphabetical order and builds the holder only if all are found. The holder stores references
 * only; linking tabLayout with viewPager and filling the pages is left to the caller.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;

import com.evdanex.video.R;

/**
 * Binding for activity_migu_tv: the source switch, the category tabs and their pages, and the list-loading indicator.
 */
public final class ActivityMiguTvBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnSettings;

  /**
   * The three source fields are typed TextView, not Button or ImageButton, so only TextView
   * methods are available on them without a cast.
   */
  @NonNull
  public final TextView btnSourceAggregated;

  @NonNull
  public final TextView btnSourceExternal;

  @NonNull
  public final TextView btnSourceMigu;

  /**
   * loadingCompleteIcon, loadingIndicator, loadingIndicatorContainer and loadingProgressText are
   * four separate lookups; the binding keeps no state saying which of them is showing.
   */
  @NonNull
  public final ImageView loadingCompleteIcon;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final FrameLayout loadingIndicatorContainer;

  @NonNull
  public final TextView loadingProgressText;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * A ViewPager2, which shows no page until the caller sets an adapter on it.
   */
  @NonNull
  public final ViewPager2 viewPager;

  private ActivityMiguTvBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnClose, @NonNull ImageButton btnSettings, @NonNull TextView btnSourceAggregated, @NonNull TextView btnSourceExternal, @NonNull TextView btnSourceMigu, @NonNull ImageView loadingCompleteIcon, @NonNull ProgressBar loadingIndicator, @NonNull FrameLayout loadingIndicatorContainer, @NonNull TextView loadingProgressText, @NonNull TabLayout tabLayout, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSettings = btnSettings;
    this.btnSourceAggregated = btnSourceAggregated;
    this.btnSourceExternal = btnSourceExternal;
    this.btnSourceMigu = btnSourceMigu;
    this.loadingCompleteIcon = loadingCompleteIcon;
    this.loadingIndicator = loadingIndicator;
    this.loadingIndicatorContainer = loadingIndicatorContainer;
    this.loadingProgressText = loadingProgressText;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMiguTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMiguTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate returns the layout root only because attach is false here; when attachToParent is
    // true the root is added afterwards and parent must not be null.
    View root = inflater.inflate(R.layout.activity_migu_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMiguTvBinding bind(@NonNull View rootView) {
    // Looks up each required child view and stops at the first one that is missing.
    int id;
    missingId: {
      // btn_close sorts first among the eleven ids, so it is the one reported when it and any
      // later id are both missing.
      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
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

      id = R.id.loading_complete_icon;
      ImageView loadingCompleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (loadingCompleteIcon == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.loading_indicator_container;
      FrameLayout loadingIndicatorContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicatorContainer == null) {
        break missingId;
      }

      id = R.id.loading_progress_text;
      TextView loadingProgressText = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressText == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // view_pager is checked last; getting past it means all eleven children were found under
      // rootView.
      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after every lookup passes.
      return new ActivityMiguTvBinding((LinearLayout) rootView, btnClose, btnSettings, btnSourceAggregated, btnSourceExternal, btnSourceMigu, loadingCompleteIcon, loadingIndicator, loadingIndicatorContainer, loadingProgressText, tabLayout, viewPager);
    }
    // Only the last-assigned id reaches this line, and getResourceName turns it into its
    // package:type/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
