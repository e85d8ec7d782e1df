/*
 * Gives typed access to the views of the activity_tv_main layout: the history and search buttons,
 * a logo, a fragment container, three navigation text items and two navigation LinearLayouts.
 * Inflating feeds the root to bind, which finds all nine children by id in order and builds the
 * binding, or throws an exception naming the first id that was absent.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Fields are final and non-null once the object is built; it holds view references only and no
 * other state.
 */
public final class ActivityTvMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnHistory;

  @NonNull
  public final ImageButton btnSearch;

  /**
   * Only exposes the container; placing fragments into it is left to the caller.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final TextView navApps;

  @NonNull
  public final LinearLayout navContainer;

  @NonNull
  public final TextView navHome;

  @NonNull
  public final TextView navUser;

  @NonNull
  public final LinearLayout topNavigation;

  /**
   * Private so that only bind creates instances, after every argument has been found.
   */
  private ActivityTvMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnHistory, @NonNull ImageButton btnSearch,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView ivLogo, @NonNull TextView navApps,
      @NonNull LinearLayout navContainer, @NonNull TextView navHome, @NonNull TextView navUser,
      @NonNull LinearLayout topNavigation) {
    this.rootView = rootView;
    this.btnHistory = btnHistory;
    this.btnSearch = btnSearch;
    this.fragmentContainer = fragmentContainer;
    this.ivLogo = ivLogo;
    this.navApps = navApps;
    this.navContainer = navContainer;
    this.navHome = navHome;
    this.navUser = navUser;
    this.topNavigation = topNavigation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, leaving the caller to place the view
    // returned by getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; attachment happens only through the addView branch below.
    View root = inflater.inflate(R.layout.activity_tv_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvMainBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      // The order of these lookups decides which missing view is reported: the earliest missing
      // one in this sequence.
      id = R.id.btn_history;
      ImageButton btnHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnHistory == null) {
        break missingId;
      }

      id = R.id.btn_search;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.nav_apps;
      TextView navApps = ViewBindings.findChildViewById(rootView, id);
      if (navApps == null) {
        break missingId;
      }

      id = R.id.nav_container;
      LinearLayout navContainer = ViewBindings.findChildViewById(rootView, id);
      if (navContainer == null) {
        break missingId;
      }

      id = R.id.nav_home;
      TextView navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.nav_user;
      TextView navUser = ViewBindings.findChildViewById(rootView, id);
      if (navUser == null) {
        break missingId;
      }

      id = R.id.top_navigation;
      LinearLayout topNavigation = ViewBindings.findChildViewById(rootView, id);
      if (topNavigation == null) {
        break missingId;
      }

      // Requires rootView itself to be a ConstraintLayout; any other type fails the cast after all
      // nine lookups succeed.
      return new ActivityTvMainBinding((ConstraintLayout) rootView, btnHistory, btnSearch,
          fragmentContainer, ivLogo, navApps, navContainer, navHome, navUser, topNavigation);
    }
    // Only a break reaches this point, so id is the failed one; for example, if nav_apps is absent
    // but every earlier view exists, id is R.id.nav_apps and the message ends with its resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
