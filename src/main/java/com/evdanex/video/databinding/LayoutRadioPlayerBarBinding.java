/*
 * Binds the layout_radio_player_bar layout to final fields: a LinearLayout holding four
 * ImageButtons, an ImageView, a ProgressBar and a TextView. Both inflate overloads end in bind,
 * which checks the seven children by ID and returns an instance only when all are found. The root
 * is stored both as rootView and as playerBar.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class LayoutRadioPlayerBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final ImageButton btnMute;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnStop;

  @NonNull
  public final ImageView ivStationIcon;

  @NonNull
  public final ProgressBar pbLoading;

  /**
   * Holds the root itself, not a child; getRoot() and this field return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout playerBar;

  @NonNull
  public final TextView tvStationName;

  private LayoutRadioPlayerBarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnFavorite, @NonNull ImageButton btnMute,
      @NonNull ImageButton btnPlayPause, @NonNull ImageButton btnStop,
      @NonNull ImageView ivStationIcon, @NonNull ProgressBar pbLoading,
      @NonNull LinearLayout playerBar, @NonNull TextView tvStationName) {
    this.rootView = rootView;
    this.btnFavorite = btnFavorite;
    this.btnMute = btnMute;
    this.btnPlayPause = btnPlayPause;
    this.btnStop = btnStop;
    this.ivStationIcon = ivStationIcon;
    this.pbLoading = pbLoading;
    this.playerBar = playerBar;
    this.tvStationName = tvStationName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRadioPlayerBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRadioPlayerBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent only decides whether addView runs below. A non-null parent still shapes the
    // root's layout parameters during inflation.
    View root = inflater.inflate(R.layout.layout_radio_player_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRadioPlayerBarBinding bind(@NonNull View rootView) {
    // Looks up each required child view and stops at the first one that is missing.
    int id;
    // Lookups run from btn_favorite to tv_station_name in the order written. The first null result
    // ends the block and leaves later IDs unchecked.
    missingId: {
      id = R.id.btn_favorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      ImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      ImageButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.iv_station_icon;
      ImageView ivStationIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivStationIcon == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      // The local variable's type makes this a ProgressBar. Another view type under pb_loading
      // would throw ClassCastException at the assignment rather than break.
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      // Sits between lookups but needs no null check, since the cast cannot yield null. A wrong
      // root type throws ClassCastException here, after six children were already found.
      LinearLayout playerBar = (LinearLayout) rootView;

      id = R.id.tv_station_name;
      TextView tvStationName = ViewBindings.findChildViewById(rootView, id);
      if (tvStationName == null) {
        break missingId;
      }

      return new LayoutRadioPlayerBarBinding((LinearLayout) rootView, btnFavorite, btnMute,
          btnPlayPause, btnStop, ivStationIcon, pbLoading, playerBar, tvStationName);
    }
    // id still holds the ID whose lookup failed, because the playerBar step never assigns it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
