/*
 * Gives typed access to one card of the player's channel strip: a logo, a channel name and a
 * playing indicator, under a LinearLayout root. inflate creates the card and always passes it
 * through bind. bind resolves all three ids and returns a binding, or throws a
 * NullPointerException carrying the first missing id's resource name.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Binding for item_migu_player_channel: one card of the player's channel strip; the indicator marks the channel playing.
 */
public final class ItemMiguPlayerChannelBinding implements ViewBinding {
  /**
   * Handed back by getRoot with its LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivChannelLogo;

  @NonNull
  public final ImageView ivPlayingIndicator;

  @NonNull
  public final TextView tvChannelName;

  /**
   * Only bind constructs this, once all three views are non-null.
   */
  private ItemMiguPlayerChannelBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivChannelLogo, @NonNull ImageView ivPlayingIndicator, @NonNull TextView tvChannelName) {
    this.rootView = rootView;
    this.ivChannelLogo = ivChannelLogo;
    this.ivPlayingIndicator = ivPlayingIndicator;
    this.tvChannelName = tvChannelName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMiguPlayerChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not applied when inflating.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMiguPlayerChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent can still supply layout params. If attachToParent
    // is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_migu_player_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMiguPlayerChannelBinding bind(@NonNull View rootView) {
    // Looks up each required child view and stops at the first one that is missing.
    int id;
    missingId: {
      // The order is logo, then indicator, then name. If the indicator and the name are both
      // absent, the message names iv_playing_indicator.
      id = R.id.iv_channel_logo;
      ImageView ivChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogo == null) {
        break missingId;
      }

      // A view with this id that is not an ImageView makes the assignment throw
      // ClassCastException, not the missing-view error.
      id = R.id.iv_playing_indicator;
      ImageView ivPlayingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayingIndicator == null) {
        break missingId;
      }

      id = R.id.tv_channel_name;
      TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelName == null) {
        break missingId;
      }

      // The root is cast only after every lookup passes.
      return new ItemMiguPlayerChannelBinding((LinearLayout) rootView, ivChannelLogo, ivPlayingIndicator, tvChannelName);
    }
    // Turns the int id into its resource name for the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
