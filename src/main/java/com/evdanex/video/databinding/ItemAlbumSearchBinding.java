/*
 * Binds the item_album_search layout, whose root is a MaterialCardView, to a cover image and three
 * TextViews: tv_album_artist, tv_album_name and tv_album_time. cardItem is the root itself, taken
 * by a cast rather than a search. inflate passes the root to bind, which resolves the children in
 * a fixed order. A missing child throws a NullPointerException naming its ID.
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

public final class ItemAlbumSearchBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Always the same object as the private root, since bind builds it from the root view.
   */
  @NonNull
  public final MaterialCardView cardItem;

  @NonNull
  public final ImageView ivAlbumCover;

  @NonNull
  public final TextView tvAlbumArtist;

  @NonNull
  public final TextView tvAlbumName;

  @NonNull
  public final TextView tvAlbumTime;

  private ItemAlbumSearchBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardItem, @NonNull ImageView ivAlbumCover,
      @NonNull TextView tvAlbumArtist, @NonNull TextView tvAlbumName,
      @NonNull TextView tvAlbumTime) {
    this.rootView = rootView;
    this.cardItem = cardItem;
    this.ivAlbumCover = ivAlbumCover;
    this.tvAlbumArtist = tvAlbumArtist;
    this.tvAlbumName = tvAlbumName;
    this.tvAlbumTime = tvAlbumTime;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent for its layout params and added to parent only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_album_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumSearchBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // Needs no null check: the cast either succeeds or throws ClassCastException before any
      // child lookup runs.
      MaterialCardView cardItem = (MaterialCardView) rootView;

      id = R.id.iv_album_cover;
      ImageView ivAlbumCover = ViewBindings.findChildViewById(rootView, id);
      if (ivAlbumCover == null) {
        break missingId;
      }

      // tv_album_artist is the one child this binding requires beyond the album grid binding;
      // without it bind fails here.
      id = R.id.tv_album_artist;
      TextView tvAlbumArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumArtist == null) {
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

      // The first two arguments are one object, so getRoot and cardItem are interchangeable.
      return new ItemAlbumSearchBinding((MaterialCardView) rootView, cardItem, ivAlbumCover,
          tvAlbumArtist, tvAlbumName, tvAlbumTime);
    }
    // Reached only through a break, so id holds one of the four child IDs, never one belonging to
    // cardItem.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
