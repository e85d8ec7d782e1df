/*
 * Inflates the item_music_search layout and binds its MaterialCardView root plus ten children
 * found by ID. These are a FrameLayout download area with an icon and a circular progress
 * indicator, a checkbox, a cover image, a spinner and four text fields. Each inflate overload
 * passes its root to bind. bind checks every child in order and builds the binding only when all
 * are present, so no public field is ever null. The root appears twice, via getRoot and via
 * cardItem.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ItemMusicSearchBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as FrameLayout, so the layout must declare btn_download as a FrameLayout or a subclass
   * for the lookup assignment in bind to succeed.
   */
  @NonNull
  public final FrameLayout btnDownload;

  /**
   * Same object as rootView; bind fills it by casting the root, not by searching children.
   */
  @NonNull
  public final MaterialCardView cardItem;

  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivDownloadIcon;

  @NonNull
  public final CircularProgressIndicator pbDownload;

  @NonNull
  public final AppCompatSpinner spinnerBr;

  @NonNull
  public final TextView tvAlbum;

  @NonNull
  public final TextView tvArtist;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvSongName;

  /**
   * Private, so bind is the only place instances are made, always after all ten child lookups
   * return non-null views.
   */
  private ItemMusicSearchBinding(@NonNull MaterialCardView rootView,
      @NonNull FrameLayout btnDownload, @NonNull MaterialCardView cardItem,
      @NonNull CheckBox cbSelect, @NonNull ImageView ivCover, @NonNull ImageView ivDownloadIcon,
      @NonNull CircularProgressIndicator pbDownload, @NonNull AppCompatSpinner spinnerBr,
      @NonNull TextView tvAlbum, @NonNull TextView tvArtist, @NonNull TextView tvDuration,
      @NonNull TextView tvSongName) {
    this.rootView = rootView;
    this.btnDownload = btnDownload;
    this.cardItem = cardItem;
    this.cbSelect = cbSelect;
    this.ivCover = ivCover;
    this.ivDownloadIcon = ivDownloadIcon;
    this.pbDownload = pbDownload;
    this.spinnerBr = spinnerBr;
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
  public static ItemMusicSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, while false keeps the inflated root as the result so bind
    // receives it. Attaching is a separate addView, so callers asking to attach must pass a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_music_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicSearchBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // A null result from any lookup breaks here to the throw after the block. Later lookups are
    // then never attempted and the constructor is never reached.
    missingId: {
      id = R.id.btn_download;
      FrameLayout btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      // Cast rather than looked up, so this step never fails on a missing ID. It does require a
      // MaterialCardView root, otherwise ClassCastException is thrown.
      MaterialCardView cardItem = (MaterialCardView) rootView;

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

      id = R.id.iv_download_icon;
      ImageView ivDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDownloadIcon == null) {
        break missingId;
      }

      id = R.id.pb_download;
      // Assignment to the declared type checks the found view's class, so the layout's pb_download
      // must be a CircularProgressIndicator or this line throws ClassCastException.
      CircularProgressIndicator pbDownload = ViewBindings.findChildViewById(rootView, id);
      if (pbDownload == null) {
        break missingId;
      }

      id = R.id.spinner_br;
      // Same rule for spinner_br: the found view must be an AppCompatSpinner, since that is the
      // declared field type.
      AppCompatSpinner spinnerBr = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBr == null) {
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

      return new ItemMusicSearchBinding((MaterialCardView) rootView, btnDownload, cardItem, cbSelect,
          ivCover, ivDownloadIcon, pbDownload, spinnerBr, tvAlbum, tvArtist, tvDuration, tvSongName);
    }
    // Uses the ID of the first failing lookup in source order. With iv_download_icon and
    // tv_song_name both missing, the message names iv_download_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
