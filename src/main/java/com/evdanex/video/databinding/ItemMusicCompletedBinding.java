/*
 * Inflates the item_music_completed layout and binds its MaterialCardView root plus eight child
 * views found by ID: a button, a checkbox, a cover image and five text fields. inflate always
 * routes through bind. bind checks every required child before calling the private constructor, so
 * a binding either holds all views or is never created. The root is exposed twice, through getRoot
 * and through cardContainer, so both names point at one view.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemMusicCompletedBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnMore;

  /**
   * Holds the same object as rootView; it is taken by casting the root, not by a child lookup.
   */
  @NonNull
  public final MaterialCardView cardContainer;

  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final TextView tvAlbum;

  @NonNull
  public final TextView tvArtist;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final TextView tvSongName;

  /**
   * Private, so bind is the only path that creates an instance, and it passes only non-null views.
   */
  private ItemMusicCompletedBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageButton btnMore, @NonNull MaterialCardView cardContainer,
      @NonNull CheckBox cbSelect, @NonNull ImageView ivCover, @NonNull TextView tvAlbum,
      @NonNull TextView tvArtist, @NonNull TextView tvDuration, @NonNull TextView tvQuality,
      @NonNull TextView tvSongName) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.cardContainer = cardContainer;
    this.cbSelect = cbSelect;
    this.ivCover = ivCover;
    this.tvAlbum = tvAlbum;
    this.tvArtist = tvArtist;
    this.tvDuration = tvDuration;
    this.tvQuality = tvQuality;
    this.tvSongName = tvSongName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicCompletedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicCompletedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the inflater layout params, while false keeps the new root as the return
    // value. The explicit addView below attaches only on request, so a null parent combined with
    // attachToParent true is not allowed.
    View root = inflater.inflate(R.layout.item_music_completed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicCompletedBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // Lookups run top to bottom, and the first one that returns null ends the block. For example,
    // if cb_select and iv_cover are both absent, id still holds cb_select when the exception is
    // built.
    missingId: {
      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      // Obtained by a cast instead of findChildViewById, so it can never take the missing-view
      // path; it needs the root to be a MaterialCardView or a ClassCastException is thrown.
      MaterialCardView cardContainer = (MaterialCardView) rootView;

      id = R.id.cb_select;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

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

      id = R.id.tv_quality;
      TextView tvQuality = ViewBindings.findChildViewById(rootView, id);
      if (tvQuality == null) {
        break missingId;
      }

      id = R.id.tv_song_name;
      TextView tvSongName = ViewBindings.findChildViewById(rootView, id);
      if (tvSongName == null) {
        break missingId;
      }

      // Reached only after all eight lookups returned non-null views, which is what lets every
      // field be marked NonNull.
      return new ItemMusicCompletedBinding((MaterialCardView) rootView, btnMore, cardContainer,
          cbSelect, ivCover, tvAlbum, tvArtist, tvDuration, tvQuality, tvSongName);
    }
    // Resolves the failing ID to its resource name so the exception message names the absent view
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
