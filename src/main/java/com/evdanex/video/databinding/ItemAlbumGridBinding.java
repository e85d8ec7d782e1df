/*
 * Binds the item_album_grid layout, whose root is a MaterialCardView, to a cover ImageView and two
 * TextViews, tv_album_name and tv_album_time. It also exposes cardItem, which bind takes from the
 * root itself instead of searching for it. inflate passes the new root to bind, and a missing
 * child ends in a NullPointerException naming its ID.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemAlbumGridBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same object as the private root, so changes made through cardItem and through
   * getRoot affect the one card.
   */
  @NonNull
  public final MaterialCardView cardItem;

  @NonNull
  public final ImageView ivAlbumCover;

  @NonNull
  public final TextView tvAlbumName;

  @NonNull
  public final TextView tvAlbumTime;

  private ItemAlbumGridBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardItem, @NonNull ImageView ivAlbumCover,
      @NonNull TextView tvAlbumName, @NonNull TextView tvAlbumTime) {
    this.rootView = rootView;
    this.cardItem = cardItem;
    this.ivAlbumCover = ivAlbumCover;
    this.tvAlbumName = tvAlbumName;
    this.tvAlbumTime = tvAlbumTime;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for the root's layout params; attaching needs attachToParent true
    // and a non-null parent.
    View root = inflater.inflate(R.layout.item_album_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumGridBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // Set by casting the root, with no ID lookup, so it can never be the missing view; the cast
      // throws ClassCastException if the root is not a MaterialCardView.
      MaterialCardView cardItem = (MaterialCardView) rootView;

      // Children are checked in the order cover, name, time; the first one absent decides the ID
      // in the error.
      id = R.id.iv_album_cover;
      ImageView ivAlbumCover = ViewBindings.findChildViewById(rootView, id);
      if (ivAlbumCover == null) {
        break missingId;
      }

      id = R.id.tv_album_name;
      TextView tvAlbumName = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumName == null) {
        break missingId;
      }

      id = R.id.tv_album_time;
      TextView tvAlbumTime = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumTime == null) {
        break missingId;
      }

      // The root and cardItem arguments are the same object, cast twice from rootView.
      return new ItemAlbumGridBinding((MaterialCardView) rootView, cardItem, ivAlbumCover,
          tvAlbumName, tvAlbumTime);
    }
    // Only the three children can cause this path, so the reported name is iv_album_cover,
    // tv_album_name or tv_album_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
