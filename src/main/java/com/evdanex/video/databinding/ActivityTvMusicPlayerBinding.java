/*
 * Binds the TV music player screen by inflating activity_tv_music_player, or by taking an already
 * inflated root, and then looking up 18 required child views by ID. Each view ends up in a public
 * final field, and the root LinearLayout is returned by getRoot. Both inflate overloads end in
 * bind, and bind is the only caller of the private constructor. As a result, every instance has
 * passed the ID checks, and a missing view stops construction with an exception instead of leaving
 * a null field.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ActivityTvMusicPlayerBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot. Its type is LinearLayout because bind casts the
   * root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and set once in the constructor, so it keeps pointing at the same
   * view for the life of this binding. Inflating again yields a new binding with new views.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnNext;

  @NonNull
  public final ImageView btnPlayMode;

  @NonNull
  public final ImageView btnPlayPause;

  @NonNull
  public final ImageView btnPlaylist;

  @NonNull
  public final ImageView btnPrevious;

  @NonNull
  public final LinearLayout controlsContainer;

  @NonNull
  public final FrameLayout flVinylContainer;

  @NonNull
  public final ImageView ivAlbumCover;

  @NonNull
  public final ImageView ivTonearm;

  @NonNull
  public final ImageView ivVinylLighting;

  @NonNull
  public final LinearLayout llLyricsContainer;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final ScrollView svLyrics;

  @NonNull
  public final TextView tvArtistName;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvSongName;

  @NonNull
  public final TextView tvTotalTime;

  /**
   * The constructor only stores references and checks nothing. The non-null promise on each field
   * rests on bind having tested every argument first.
   */
  private ActivityTvMusicPlayerBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnNext, @NonNull ImageView btnPlayMode, @NonNull ImageView btnPlayPause,
      @NonNull ImageView btnPlaylist, @NonNull ImageView btnPrevious,
      @NonNull LinearLayout controlsContainer, @NonNull FrameLayout flVinylContainer,
      @NonNull ImageView ivAlbumCover, @NonNull ImageView ivTonearm,
      @NonNull ImageView ivVinylLighting, @NonNull LinearLayout llLyricsContainer,
      @NonNull SeekBar seekBar, @NonNull ScrollView svLyrics, @NonNull TextView tvArtistName,
      @NonNull TextView tvCurrentTime, @NonNull TextView tvSongName,
      @NonNull TextView tvTotalTime) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnNext = btnNext;
    this.btnPlayMode = btnPlayMode;
    this.btnPlayPause = btnPlayPause;
    this.btnPlaylist = btnPlaylist;
    this.btnPrevious = btnPrevious;
    this.controlsContainer = controlsContainer;
    this.flVinylContainer = flVinylContainer;
    this.ivAlbumCover = ivAlbumCover;
    this.ivTonearm = ivTonearm;
    this.ivVinylLighting = ivVinylLighting;
    this.llLyricsContainer = llLyricsContainer;
    this.seekBar = seekBar;
    this.svLyrics = svLyrics;
    this.tvArtistName = tvArtistName;
    this.tvCurrentTime = tvCurrentTime;
    this.tvSongName = tvSongName;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvMusicPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no parent-derived layout params and stays detached
    // until the caller adds getRoot() somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvMusicPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build LayoutParams suited to it. attachToRoot stays
    // false, so attaching happens below and only if asked.
    View root = inflater.inflate(R.layout.activity_tv_music_player, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, or this throws
      // NullPointerException before any view is bound.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvMusicPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the first
    // missing view in this order. For example, if seek_bar is absent but every earlier view
    // exists, id ends as R.id.seek_bar.
    missingId: {
      id = R.id.btn_back;
      // findChildViewById searches the subtrees of rootView's children, not rootView itself, and
      // returns null when rootView is not a ViewGroup. In that case this first check fails and
      // reports btn_back. A found view of another class fails with ClassCastException on
      // assignment, not at this null check.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_next;
      ImageView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_play_mode;
      ImageView btnPlayMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayMode == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageView btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_playlist;
      ImageView btnPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaylist == null) {
        break missingId;
      }

      id = R.id.btn_previous;
      ImageView btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.controls_container;
      LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.fl_vinyl_container;
      FrameLayout flVinylContainer = ViewBindings.findChildViewById(rootView, id);
      if (flVinylContainer == null) {
        break missingId;
      }

      id = R.id.iv_album_cover;
      ImageView ivAlbumCover = ViewBindings.findChildViewById(rootView, id);
      if (ivAlbumCover == null) {
        break missingId;
      }

      id = R.id.iv_tonearm;
      ImageView ivTonearm = ViewBindings.findChildViewById(rootView, id);
      if (ivTonearm == null) {
        break missingId;
      }

      id = R.id.iv_vinyl_lighting;
      ImageView ivVinylLighting = ViewBindings.findChildViewById(rootView, id);
      if (ivVinylLighting == null) {
        break missingId;
      }

      id = R.id.ll_lyrics_container;
      LinearLayout llLyricsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llLyricsContainer == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.sv_lyrics;
      ScrollView svLyrics = ViewBindings.findChildViewById(rootView, id);
      if (svLyrics == null) {
        break missingId;
      }

      id = R.id.tv_artist_name;
      TextView tvArtistName = ViewBindings.findChildViewById(rootView, id);
      if (tvArtistName == null) {
        break missingId;
      }

      id = R.id.tv_current_time;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tv_song_name;
      TextView tvSongName = ViewBindings.findChildViewById(rootView, id);
      if (tvSongName == null) {
        break missingId;
      }

      id = R.id.tv_total_time;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout, even after all 18
      // children were found.
      return new ActivityTvMusicPlayerBinding((LinearLayout) rootView, btnBack, btnNext,
          btnPlayMode, btnPlayPause, btnPlaylist, btnPrevious, controlsContainer, flVinylContainer,
          ivAlbumCover, ivTonearm, ivVinylLighting, llLyricsContainer, seekBar, svLyrics,
          tvArtistName, tvCurrentTime, tvSongName, tvTotalTime);
    }
    // Turns the int ID into a readable name, one ending in id/seek_bar for the example above, so
    // the error names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
