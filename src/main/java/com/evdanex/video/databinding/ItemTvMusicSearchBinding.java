/*
 * Binds the item_tv_music_search layout: a FrameLayout root with a plain View, two ImageViews and
 * two TextViews, each kept as a public final field. Both inflate overloads pass the root to bind,
 * which checks the five children in a fixed order and builds the binding only when all are
 * present, otherwise throwing with the first missing ID's resource name.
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

public final class ItemTvMusicSearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a plain View, so a view of any class at focus_border satisfies the lookup.
   */
  @NonNull
  public final View focusBorder;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final TextView tvArtist;

  @NonNull
  public final TextView tvSongName;

  private ItemTvMusicSearchBinding(@NonNull FrameLayout rootView, @NonNull View focusBorder,
      @NonNull ImageView ivCheck, @NonNull ImageView ivCover, @NonNull TextView tvArtist,
      @NonNull TextView tvSongName) {
    this.rootView = rootView;
    this.focusBorder = focusBorder;
    this.ivCheck = ivCheck;
    this.ivCover = ivCover;
    this.tvArtist = tvArtist;
    this.tvSongName = tvSongName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTvMusicSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without container-derived LayoutParams until whatever adds it
    // supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTvMusicSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes layout params only; attaching happens in the addView below, which requires
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_tv_music_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTvMusicSearchBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported by name.
    int id;
    missingId: {
      // The order is focus_border, iv_check, iv_cover, tv_artist, tv_song_name; if only
      // tv_song_name is absent, four lookups pass and id holds R.id.tv_song_name at the break.
      id = R.id.focus_border;
      View focusBorder = ViewBindings.findChildViewById(rootView, id);
      if (focusBorder == null) {
        break missingId;
      }

      id = R.id.iv_check;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.tv_artist;
      TextView tvArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvArtist == null) {
        break missingId;
      }

      id = R.id.tv_song_name;
      TextView tvSongName = ViewBindings.findChildViewById(rootView, id);
      if (tvSongName == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a FrameLayout.
      return new ItemTvMusicSearchBinding((FrameLayout) rootView, focusBorder, ivCheck, ivCover,
          tvArtist, tvSongName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
