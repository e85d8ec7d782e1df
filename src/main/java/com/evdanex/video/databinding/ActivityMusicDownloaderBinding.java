/*
 * Gives typed access to the five child views of activity_music_downloader, whose top element must
 * be a LinearLayout: two image buttons, a tab strip, an inner linear container and a ViewPager2.
 * The inflate overloads only produce a tree and delegate to bind, so bind is the one place where
 * ids are matched to fields. Nothing here links the tabs to the pager; that is left to the code
 * holding the instance.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.evdanex.video.R;

import com.google.android.material.tabs.TabLayout;

/**
 * Holds the 5 views of activity_music_downloader. bind either sets every field or throws, so
 * none is null on a returned instance.
 */
public final class ActivityMusicDownloaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final LinearLayout toolbarContainer;

  @NonNull
  public final ViewPager2 viewPager;

  private ActivityMusicDownloaderBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnClose, @NonNull ImageButton btnSettings, @NonNull TabLayout tabLayout, @NonNull LinearLayout toolbarContainer, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSettings = btnSettings;
    this.tabLayout = tabLayout;
    this.toolbarContainer = toolbarContainer;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMusicDownloaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMusicDownloaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_music_downloader, parent, false);
    if (attachToParent) {
      // The view is added only after inflation, and bind runs on it whether or not it was
      // attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMusicDownloaderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_close;
      // findChildViewById searches the views below rootView, not rootView itself, so an id placed
      // on the root element counts as missing. If two descendants share an id, the first one found
      // in child order wins.
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar_container;
      // toolbarContainer is a LinearLayout found by id like the other fields; it is not the root,
      // which getRoot returns.
      LinearLayout toolbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarContainer == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // All five fields are filled here together, so a returned binding never has a null field.
      return new ActivityMusicDownloaderBinding((LinearLayout) rootView, btnClose, btnSettings, tabLayout, toolbarContainer, viewPager);
    }
    // For a layout that has btn_close but lacks btn_settings, the break leaves id at
    // R.id.btn_settings, and that name is the one reported even if later views are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
