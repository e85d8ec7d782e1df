/*
 * Resolves the nine child views of this player screen layout, from the player and loading
 * containers to the channel texts and list, and keeps them in final fields. inflate produces the
 * root and hands it to bind. bind checks each id in alphabetical order under that root and either
 * builds the holder or throws naming the first absent id. The holder holds references only: it
 * creates no player and sets no adapter, so the caller must set those on playerView and
 * rvOtherChannels.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Binding for activity_migu_player: the player on top, the channel details and the channel strip below.
 */
public final class ActivityMiguPlayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NestedScrollView contentScrollView;

  @NonNull
  public final ImageView ivChannelLogo;

  /**
   * The binding links loadingContainer and progressBar through no shared state; each is changed
   * through its own field.
   */
  @NonNull
  public final FrameLayout loadingContainer;

  /**
   * Bound separately from playerView, so the container and the PlayerView are distinct objects a
   * caller can change independently.
   */
  @NonNull
  public final FrameLayout playerContainer;

  /**
   * A media3 PlayerView; the binding only finds it, and nothing plays until the caller assigns a
   * player to it.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvOtherChannels;

  @NonNull
  public final TextView tvChannelName;

  @NonNull
  public final TextView tvCurrentProgram;

  private ActivityMiguPlayerBinding(@NonNull LinearLayout rootView, @NonNull NestedScrollView contentScrollView, @NonNull ImageView ivChannelLogo, @NonNull FrameLayout loadingContainer, @NonNull FrameLayout playerContainer, @NonNull PlayerView playerView, @NonNull ProgressBar progressBar, @NonNull RecyclerView rvOtherChannels, @NonNull TextView tvChannelName, @NonNull TextView tvCurrentProgram) {
    this.rootView = rootView;
    this.contentScrollView = contentScrollView;
    this.ivChannelLogo = ivChannelLogo;
    this.loadingContainer = loadingContainer;
    this.playerContainer = playerContainer;
    this.playerView = playerView;
    this.progressBar = progressBar;
    this.rvOtherChannels = rvOtherChannels;
    this.tvChannelName = tvChannelName;
    this.tvCurrentProgram = tvCurrentProgram;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMiguPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMiguPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the inflater returns this layout's root; attaching to parent is done
    // by hand when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_migu_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMiguPlayerBinding bind(@NonNull View rootView) {
    // Looks up each required child view and stops at the first one that is missing.
    int id;
    missingId: {
      // content_scroll_view is tried first in alphabetical id order, so it is reported ahead of
      // any other missing view.
      id = R.id.content_scroll_view;
      NestedScrollView contentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (contentScrollView == null) {
        break missingId;
      }

      id = R.id.iv_channel_logo;
      ImageView ivChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogo == null) {
        break missingId;
      }

      id = R.id.loading_container;
      FrameLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.player_container;
      FrameLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_other_channels;
      RecyclerView rvOtherChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvOtherChannels == null) {
        break missingId;
      }

      id = R.id.tv_channel_name;
      TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelName == null) {
        break missingId;
      }

      // tv_current_program is the last lookup; getting past it means all nine children exist under
      // rootView.
      id = R.id.tv_current_program;
      TextView tvCurrentProgram = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentProgram == null) {
        break missingId;
      }

      // The LinearLayout cast runs last, so a wrong root type surfaces as ClassCastException only
      // after every child was found.
      return new ActivityMiguPlayerBinding((LinearLayout) rootView, contentScrollView, ivChannelLogo, loadingContainer, playerContainer, playerView, progressBar, rvOtherChannels, tvChannelName, tvCurrentProgram);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
