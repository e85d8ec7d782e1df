/*
 * Binds the item_actor_grid layout, whose root is a CardView, to two children: an ImageView found
 * as iv_actor_pic and a TextView found as tv_actor_name. inflate and bind follow the same path as
 * the other bindings, resolving both children before the binding exists and throwing a
 * NullPointerException that names the first ID not found.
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

public final class ItemActorGridBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivActorPic;

  @NonNull
  public final TextView tvActorName;

  private ItemActorGridBinding(@NonNull CardView rootView, @NonNull ImageView ivActorPic,
      @NonNull TextView tvActorName) {
    this.rootView = rootView;
    this.ivActorPic = ivActorPic;
    this.tvActorName = tvActorName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActorGridBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no parent-derived layout params; the overload below takes a
    // parent when those params matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActorGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView, so callers that want the view
    // attached must pass the container.
    View root = inflater.inflate(R.layout.item_actor_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActorGridBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.iv_actor_pic;
      ImageView ivActorPic = ViewBindings.findChildViewById(rootView, id);
      if (ivActorPic == null) {
        break missingId;
      }

      id = R.id.tv_actor_name;
      TextView tvActorName = ViewBindings.findChildViewById(rootView, id);
      if (tvActorName == null) {
        break missingId;
      }

      // Both children are non-null here; the cast throws ClassCastException if the root view is
      // not a CardView.
      return new ItemActorGridBinding((CardView) rootView, ivActorPic, tvActorName);
    }
    // id still holds the ID of the lookup that failed, either iv_actor_pic or tv_actor_name,
    // depending on which check broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
