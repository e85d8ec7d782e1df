/*
 * Binds the item_album_search_tv layout, whose root is a FrameLayout, to five children:
 * focus_border, iv_album_cover, tv_album_artist, tv_album_name and tv_album_time. Each child is
 * looked up by ID among the root's descendants in that order. Only when all five are found does
 * bind build the binding; otherwise it throws a NullPointerException naming the first missing ID.
 * inflate follows the same path after inflating the layout.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ItemAlbumSearchTvBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as a plain View, so the lookup accepts whatever view class carries the focus_border
   * ID.
   */
  @NonNull
  public final View focusBorder;

  @NonNull
  public final ImageView ivAlbumCover;

  @NonNull
  public final TextView tvAlbumArtist;

  @NonNull
  public final TextView tvAlbumName;

  @NonNull
  public final TextView tvAlbumTime;

  private ItemAlbumSearchTvBinding(@NonNull FrameLayout rootView, @NonNull View focusBorder,
      @NonNull ImageView ivAlbumCover, @NonNull TextView tvAlbumArtist,
      @NonNull TextView tvAlbumName, @NonNull TextView tvAlbumTime) {
    this.rootView = rootView;
    this.focusBorder = focusBorder;
    this.ivAlbumCover = ivAlbumCover;
    this.tvAlbumArtist = tvAlbumArtist;
    this.tvAlbumName = tvAlbumName;
    this.tvAlbumTime = tvAlbumTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumSearchTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumSearchTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately from inflation and only when attachToParent is true, so parent
    // may be null only when that flag is false.
    View root = inflater.inflate(R.layout.item_album_search_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumSearchTvBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // Five lookups run in a fixed order; a layout missing both focus_border and tv_album_time
      // reports only focus_border.
      id = R.id.focus_border;
      View focusBorder = ViewBindings.findChildViewById(rootView, id);
      if (focusBorder == null) {
        break missingId;
      }

      id = R.id.iv_album_cover;
      ImageView ivAlbumCover = ViewBindings.findChildViewById(rootView, id);
      if (ivAlbumCover == null) {
        break missingId;
      }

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

      // The cast throws ClassCastException unless the root is a FrameLayout; every child argument
      // is already known to be non-null.
      return new ItemAlbumSearchTvBinding((FrameLayout) rootView, focusBorder, ivAlbumCover,
          tvAlbumArtist, tvAlbumName, tvAlbumTime);
    }
    // For example, if tv_album_artist is absent, the break leaves id at R.id.tv_album_artist, and
    // its full resource name is added to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
