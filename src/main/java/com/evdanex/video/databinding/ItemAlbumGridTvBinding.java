/*
 * Binds the item_album_grid_tv layout, whose root is a FrameLayout, to four children found by ID:
 * focus_border, iv_album_cover, tv_album_name and tv_album_time. Unlike the grid binding with a
 * card root, this one looks up every exposed view. inflate hands the root to bind, which either
 * fills all four fields or throws a NullPointerException naming the first missing ID.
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

public final class ItemAlbumGridTvBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a plain View, so any view class with the focus_border ID satisfies the lookup and no
   * narrower cast is applied.
   */
  @NonNull
  public final View focusBorder;

  @NonNull
  public final ImageView ivAlbumCover;

  @NonNull
  public final TextView tvAlbumName;

  @NonNull
  public final TextView tvAlbumTime;

  private ItemAlbumGridTvBinding(@NonNull FrameLayout rootView, @NonNull View focusBorder,
      @NonNull ImageView ivAlbumCover, @NonNull TextView tvAlbumName,
      @NonNull TextView tvAlbumTime) {
    this.rootView = rootView;
    this.focusBorder = focusBorder;
    this.ivAlbumCover = ivAlbumCover;
    this.tvAlbumName = tvAlbumName;
    this.tvAlbumTime = tvAlbumTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumGridTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumGridTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView; with false, the root only takes
    // layout params from parent.
    View root = inflater.inflate(R.layout.item_album_grid_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumGridTvBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // focus_border is checked first, so a layout lacking it reports focus_border even when other
      // children are also missing.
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

      // The cast requires the root to be a FrameLayout; the four children were found among its
      // descendants.
      return new ItemAlbumGridTvBinding((FrameLayout) rootView, focusBorder, ivAlbumCover,
          tvAlbumName, tvAlbumTime);
    }
    // The leftover id is resolved to its resource name, for example
    // com.evdanex.video:id/focus_border, and placed in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
