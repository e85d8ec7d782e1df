/*
 * Wraps the item_playlist_song layout, a CardView row with a cover image, song text, status icons,
 * a selection box, a remove button and an in-list download control with its progress indicator.
 * Callers inflate through one of the two inflate methods or pass an existing row to bind. bind
 * checks all twelve children in a fixed order and throws on the first absent id. Because every
 * field is checked before the private constructor runs, code using a returned binding can touch
 * any view without null checks.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/** @noinspection all*/
public final class ItemPlaylistSongBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * A FrameLayout, not a Button, so the download control is a container that also holds the icon
   * and progress views below.
   */
  @NonNull
  public final FrameLayout btnDownloadInList;

  @NonNull
  public final ImageButton btnRemove;

  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivDownloadIconInList;

  @NonNull
  public final ImageView ivLocalIndicator;

  @NonNull
  public final ImageView ivPlayingIndicator;

  /**
   * Material progress indicator; this binding only exposes it, and its progress state is set by
   * whatever code holds the binding.
   */
  @NonNull
  public final CircularProgressIndicator pbDownloadInList;

  @NonNull
  public final TextView tvAlbum;

  @NonNull
  public final TextView tvArtist;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final TextView tvSongName;

  /**
   * Parameter order must match the argument order in bind, since several parameters share a type
   * and a swap would compile but wire views to the wrong fields.
   */
  private ItemPlaylistSongBinding(@NonNull CardView rootView,
      @NonNull FrameLayout btnDownloadInList, @NonNull ImageButton btnRemove,
      @NonNull CheckBox cbSelect, @NonNull ImageView ivCover,
      @NonNull ImageView ivDownloadIconInList, @NonNull ImageView ivLocalIndicator,
      @NonNull ImageView ivPlayingIndicator,
      @NonNull CircularProgressIndicator pbDownloadInList, @NonNull TextView tvAlbum,
      @NonNull TextView tvArtist, @NonNull TextView tvQuality, @NonNull TextView tvSongName) {
    this.rootView = rootView;
    this.btnDownloadInList = btnDownloadInList;
    this.btnRemove = btnRemove;
    this.cbSelect = cbSelect;
    this.ivCover = ivCover;
    this.ivDownloadIconInList = ivDownloadIconInList;
    this.ivLocalIndicator = ivLocalIndicator;
    this.ivPlayingIndicator = ivPlayingIndicator;
    this.pbDownloadInList = pbDownloadInList;
    this.tvAlbum = tvAlbum;
    this.tvArtist = tvArtist;
    this.tvQuality = tvQuality;
    this.tvSongName = tvSongName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlaylistSongBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlaylistSongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the parent only provides layout parameters; the optional addView
    // afterwards does the attaching, and fails with a NullPointerException if attachToParent is
    // true but parent is null.
    View root = inflater.inflate(R.layout.item_playlist_song, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlaylistSongBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.btn_download_in_list;
      // The first lookup; its id is what gets reported if the row is missing several views at
      // once.
      FrameLayout btnDownloadInList = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadInList == null) {
        break missingId;
      }

      id = R.id.btn_remove;
      ImageButton btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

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

      id = R.id.iv_download_icon_in_list;
      ImageView ivDownloadIconInList = ViewBindings.findChildViewById(rootView, id);
      if (ivDownloadIconInList == null) {
        break missingId;
      }

      id = R.id.iv_local_indicator;
      ImageView ivLocalIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivLocalIndicator == null) {
        break missingId;
      }

      id = R.id.iv_playing_indicator;
      ImageView ivPlayingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayingIndicator == null) {
        break missingId;
      }

      id = R.id.pb_download_in_list;
      // The lookup is generic, so a view of a different class under this id throws
      // ClassCastException on assignment instead of reaching the missing-view path.
      CircularProgressIndicator pbDownloadInList = ViewBindings.findChildViewById(rootView, id);
      if (pbDownloadInList == null) {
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

      // Reached only when all twelve lookups succeed; the root cast requires the layout root to be
      // a CardView.
      return new ItemPlaylistSongBinding((CardView) rootView, btnDownloadInList, btnRemove, cbSelect,
          ivCover, ivDownloadIconInList, ivLocalIndicator, ivPlayingIndicator, pbDownloadInList,
          tvAlbum, tvArtist, tvQuality, tvSongName);
    }
    // Builds the error from the id that failed. For example, a row without iv_cover leaves id at
    // R.id.iv_cover, and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
