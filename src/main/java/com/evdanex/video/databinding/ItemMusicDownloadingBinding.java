/*
 * Inflates the item_music_downloading layout and binds its CardView root together with twelve
 * child views looked up by ID. These are two buttons, a cover image, a progress bar and eight text
 * fields. Both inflate overloads hand the inflated root to bind, which performs every lookup in a
 * fixed order. bind constructs the binding only if none is missing, so all public fields are
 * non-null and final once an instance exists. Unlike the card bindings with a container field, no
 * field here aliases the root; the CardView is reachable only through getRoot.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ItemMusicDownloadingBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageButton btnAction;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvAlbum;

  @NonNull
  public final TextView tvArtist;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final TextView tvSongName;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private and only called from bind after all twelve lookups succeed, so it just stores
   * references and does no checking of its own.
   */
  private ItemMusicDownloadingBinding(@NonNull CardView rootView, @NonNull ImageButton btnAction,
      @NonNull ImageButton btnDelete, @NonNull ImageView ivCover, @NonNull ProgressBar progressBar,
      @NonNull TextView tvAlbum, @NonNull TextView tvArtist, @NonNull TextView tvDuration,
      @NonNull TextView tvProgress, @NonNull TextView tvQuality, @NonNull TextView tvSongName,
      @NonNull TextView tvSpeed, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnDelete = btnDelete;
    this.ivCover = ivCover;
    this.progressBar = progressBar;
    this.tvAlbum = tvAlbum;
    this.tvArtist = tvArtist;
    this.tvDuration = tvDuration;
    this.tvProgress = tvProgress;
    this.tvQuality = tvQuality;
    this.tvSongName = tvSongName;
    this.tvSpeed = tvSpeed;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMusicDownloadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMusicDownloadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent lets the inflater derive layout params, and false makes it return the
    // inflated root, which bind needs. Attaching happens only in the explicit addView below, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_music_downloading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMusicDownloadingBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // Each null lookup breaks out of this labelled block. Execution then skips the constructor and
    // continues at the exception below, with id left on the view that failed.
    missingId: {
      // The order of these lookups fixes which view is reported when several are absent. With
      // btn_delete and tv_status both missing, btn_delete is named, because it is checked first.
      id = R.id.btn_action;
      ImageButton btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      // The declared type on the left must match the view class in the layout; a mismatched view
      // would fail with ClassCastException at this assignment rather than taking the missing-view
      // path.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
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

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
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

      id = R.id.tv_speed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root is cast without a lookup, so the layout's top-level view must be a CardView or
      // this line throws ClassCastException.
      return new ItemMusicDownloadingBinding((CardView) rootView, btnAction, btnDelete, ivCover,
          progressBar, tvAlbum, tvArtist, tvDuration, tvProgress, tvQuality, tvSongName, tvSpeed,
          tvStatus);
    }
    // Builds the message from the resource name of the ID that was not found, so the exception
    // identifies the view to add to the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
