/*
 * Gives typed access to one channel row: a logo ImageView and two TextViews, for the channel name
 * and the current programme, under a LinearLayout root. inflate builds the row and passes it to
 * bind. bind looks up the three ids in order and returns a binding only if all are present;
 * otherwise it throws naming the first missing one.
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
 * Binding for item_migu_channel: logo, name and the programme on air.
 */
public final class ItemMiguChannelBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivChannelLogo;

  @NonNull
  public final TextView tvChannelName;

  @NonNull
  public final TextView tvCurrentProgram;

  /**
   * Reached only from bind, with every argument already checked against null.
   */
  private ItemMiguChannelBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivChannelLogo, @NonNull TextView tvChannelName, @NonNull TextView tvCurrentProgram) {
    this.rootView = rootView;
    this.ivChannelLogo = ivChannelLogo;
    this.tvChannelName = tvChannelName;
    this.tvCurrentProgram = tvCurrentProgram;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMiguChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMiguChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used for layout params without attaching. Attaching on request needs a non-null
    // parent for addView.
    View root = inflater.inflate(R.layout.item_migu_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMiguChannelBinding bind(@NonNull View rootView) {
    // Looks up each required child view and stops at the first one that is missing.
    int id;
    missingId: {
      // The item_migu_player_channel layout uses the same iv_channel_logo and tv_channel_name ids.
      // Each lookup searches only the tree passed in, so the two row types never pick up each
      // other's views.
      id = R.id.iv_channel_logo;
      ImageView ivChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogo == null) {
        break missingId;
      }

      id = R.id.tv_channel_name;
      TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelName == null) {
        break missingId;
      }

      id = R.id.tv_current_program;
      TextView tvCurrentProgram = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentProgram == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only after all three views are found.
      return new ItemMiguChannelBinding((LinearLayout) rootView, ivChannelLogo, tvChannelName, tvCurrentProgram);
    }
    // The error names the missing view by resource name, for example one ending in
    // id/tv_current_program.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
