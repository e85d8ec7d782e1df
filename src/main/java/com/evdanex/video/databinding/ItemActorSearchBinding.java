/*
 * Binds the item_actor_search layout, whose root is a CardView, to three children: iv_actor_pic,
 * tv_actor_info and tv_actor_name. It shares the ID names iv_actor_pic and tv_actor_name with the
 * actor grid binding and adds tv_actor_info. inflate passes the inflated root to bind, which fills
 * all three fields or throws a NullPointerException naming the missing ID.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ItemActorSearchBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivActorPic;

  @NonNull
  public final TextView tvActorInfo;

  @NonNull
  public final TextView tvActorName;

  /**
   * All fields are final and set once here, so a binding never points at views from a different
   * inflated tree.
   */
  private ItemActorSearchBinding(@NonNull CardView rootView, @NonNull ImageView ivActorPic,
      @NonNull TextView tvActorInfo, @NonNull TextView tvActorName) {
    this.rootView = rootView;
    this.ivActorPic = ivActorPic;
    this.tvActorInfo = tvActorInfo;
    this.tvActorName = tvActorName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActorSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActorSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent only for its layout params; adding it to parent happens
    // in the next step and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_actor_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActorSearchBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.iv_actor_pic;
      ImageView ivActorPic = ViewBindings.findChildViewById(rootView, id);
      if (ivActorPic == null) {
        break missingId;
      }

      // The lookup order is pic, info, name, so with tv_actor_info and tv_actor_name both absent
      // the message names tv_actor_info.
      id = R.id.tv_actor_info;
      TextView tvActorInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvActorInfo == null) {
        break missingId;
      }

      id = R.id.tv_actor_name;
      TextView tvActorName = ViewBindings.findChildViewById(rootView, id);
      if (tvActorName == null) {
        break missingId;
      }

      // The cast requires the root to be a CardView, and the three children must sit below it,
      // since the lookups search its descendants.
      return new ItemActorSearchBinding((CardView) rootView, ivActorPic, tvActorInfo, tvActorName);
    }
    // Converts the numeric ID of the failed lookup into a readable resource name, such as
    // com.evdanex.video:id/tv_actor_info, before throwing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
