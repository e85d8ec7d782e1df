/*
 * Binds the item_tv_actor_grid layout, a LinearLayout root with one ImageView and one TextView,
 * and exposes both as fields. inflate always routes through bind, which checks each child in turn
 * and throws a NullPointerException naming the first ID it cannot find.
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

public final class ItemTvActorGridBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivActorPic;

  @NonNull
  public final TextView tvActorName;

  private ItemTvActorGridBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivActorPic,
      @NonNull TextView tvActorName) {
    this.rootView = rootView;
    this.ivActorPic = ivActorPic;
    this.tvActorName = tvActorName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTvActorGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTvActorGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here; attaching is done by the explicit
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_tv_actor_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTvActorGridBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.iv_actor_pic;
      ImageView ivActorPic = ViewBindings.findChildViewById(rootView, id);
      if (ivActorPic == null) {
        break missingId;
      }

      // Reached only when iv_actor_pic was found, so a failure here reports tv_actor_name.
      id = R.id.tv_actor_name;
      TextView tvActorName = ViewBindings.findChildViewById(rootView, id);
      if (tvActorName == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException, not the missing-view exception, when the root
      // is not a LinearLayout.
      return new ItemTvActorGridBinding((LinearLayout) rootView, ivActorPic, tvActorName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
