/*
 * Inflates the item_music_song_list layout and binds its MaterialCardView root plus seven children
 * found by ID: two clickable images, a cover image and four text fields. inflate passes the root
 * to bind. bind validates every child in a fixed order before the private constructor runs, so
 * each public field is set once and never null. cardItem and getRoot expose the same root view.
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

public final class ItemMusicSongListBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as ImageView, so btn_add_playlist in the layout must be an ImageView or a subclass for
   * the assignment in bind to succeed.
   */
  @NonNull
  public final ImageView btnAddPlaylist;

  @NonNull
  public final ImageView btnDownload;

  /**
   * Aliases rootView; bind takes it from a cast of the root instead of a child lookup.
   */
  @NonNull
  public final MaterialCardView cardItem;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final TextView tvAlbum;

  @NonNull
  public final TextView tvArtist;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvSongName;

  private ItemMusicSongListBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView btnAddPlaylist, @NonNull ImageView btnDownload,
      @NonNull MaterialCardView cardItem, @NonNull ImageView ivCover, @NonNull TextView tvAlbum,
      @NonNull TextView tvArtist, @NonNull TextView tvDuration, @NonNull TextView tvSongName) {
    this.rootView = rootView;
    this.btnAddPlaylist = btnAddPlaylist;
    this.btnDownload = btnDownload;
    this.cardItem = cardItem;
    this.ivCover = ivCover;
    this.tvAlbum = tvAlbum;
    this.tvArtist = tvArtist;
    this.tvDuration = tvDuration;
    this.tvSongName = tvSongName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicSongListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicSongListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root correct layout params while keeping it as the
    // return value. Attaching then relies on the addView below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_music_song_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicSongListBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // A missing child breaks out of this block, so the constructor below is reached only when all
    // seven lookups succeed.
    missingId: {
      // Lookups start with btn_add_playlist, so if it and any later view are both absent,
      // btn_add_playlist is the one reported.
      id = R.id.btn_add_playlist;
      ImageView btnAddPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPlaylist == null) {
        break missingId;
      }

      id = R.id.btn_download;
      ImageView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      // Needs the root to be a MaterialCardView; a different root type throws ClassCastException
      // here, before the remaining lookups run.
      MaterialCardView cardItem = (MaterialCardView) rootView;

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.tv_album;
      TextView tvAlbum = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbum == null) {
        break missingId;
      }

      id = R.id.tv_artist;
      TextView tvArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvArtist == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_song_name;
      TextView tvSongName = ViewBindings.findChildViewById(rootView, id);
      if (tvSongName == null) {
        break missingId;
      }

      return new ItemMusicSongListBinding((MaterialCardView) rootView, btnAddPlaylist, btnDownload,
          cardItem, ivCover, tvAlbum, tvArtist, tvDuration, tvSongName);
    }
    // Turns the failing integer ID into its resource name, so the exception message names the view
    // missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
