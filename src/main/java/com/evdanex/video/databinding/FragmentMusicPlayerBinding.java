/*
 * Holds typed references to the twenty-one named child views of the fragment_music_player layout
 * under a FrameLayout root: seven ImageButtons, two FrameLayouts, three ImageViews, a
 * LinearLayout, a RecyclerView, a SeekBar and six TextViews. Both inflate overloads create the
 * view tree and hand its root to bind. bind resolves every id in turn and builds the holder only
 * when all are present. Because of that check, code holding an instance can use any field without
 * null checks, while a layout lacking even one id never yields an instance at all.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Implements ViewBinding, so code written against the interface can reach the root through getRoot
 * without knowing this class.
 */
public final class FragmentMusicPlayerBinding implements ViewBinding {
  /**
   * Private and typed as FrameLayout; getRoot returns exactly this reference.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnFullscreen;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPlayMode;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPlaylist;

  @NonNull
  public final ImageButton btnPrevious;

  @NonNull
  public final ImageButton btnSleepTimer;

  /**
   * Like every public field, set once by the constructor and never reassigned. The holder does not
   * follow later changes to the tree, so a view removed after bind is still referenced here.
   */
  @NonNull
  public final FrameLayout flSleepTimer;

  @NonNull
  public final FrameLayout flVinylContainer;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivTonearm;

  @NonNull
  public final ImageView ivVinylLighting;

  @NonNull
  public final LinearLayout llSongInfo;

  @NonNull
  public final RecyclerView rvLyrics;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView tvAlbum;

  @NonNull
  public final TextView tvArtist;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvSleepTimerRemaining;

  @NonNull
  public final TextView tvSongName;

  @NonNull
  public final TextView tvTotalTime;

  /**
   * Takes twenty-two views: the root first, then the rest in the order bind finds them. Many share
   * a type, so swapping two arguments of the same type would still compile; the call in bind must
   * keep this order.
   */
  private FragmentMusicPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnFullscreen, @NonNull ImageButton btnNext,
      @NonNull ImageButton btnPlayMode, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPlaylist, @NonNull ImageButton btnPrevious,
      @NonNull ImageButton btnSleepTimer, @NonNull FrameLayout flSleepTimer,
      @NonNull FrameLayout flVinylContainer, @NonNull ImageView ivCover,
      @NonNull ImageView ivTonearm, @NonNull ImageView ivVinylLighting,
      @NonNull LinearLayout llSongInfo, @NonNull RecyclerView rvLyrics, @NonNull SeekBar seekBar,
      @NonNull TextView tvAlbum, @NonNull TextView tvArtist, @NonNull TextView tvCurrentTime,
      @NonNull TextView tvSleepTimerRemaining, @NonNull TextView tvSongName,
      @NonNull TextView tvTotalTime) {
    this.rootView = rootView;
    this.btnFullscreen = btnFullscreen;
    this.btnNext = btnNext;
    this.btnPlayMode = btnPlayMode;
    this.btnPlayPause = btnPlayPause;
    this.btnPlaylist = btnPlaylist;
    this.btnPrevious = btnPrevious;
    this.btnSleepTimer = btnSleepTimer;
    this.flSleepTimer = flSleepTimer;
    this.flVinylContainer = flVinylContainer;
    this.ivCover = ivCover;
    this.ivTonearm = ivTonearm;
    this.ivVinylLighting = ivVinylLighting;
    this.llSongInfo = llSongInfo;
    this.rvLyrics = rvLyrics;
    this.seekBar = seekBar;
    this.tvAlbum = tvAlbum;
    this.tvArtist = tvArtist;
    this.tvCurrentTime = tvCurrentTime;
    this.tvSleepTimerRemaining = tvSleepTimerRemaining;
    this.tvSongName = tvSongName;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent, so the root's layout_ attributes get no container to be resolved
   * against, and the view is returned unattached.
   */
  @NonNull
  public static FragmentMusicPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so it returns the layout root rather than parent.
   * addView then attaches when asked, and parent must be non-null in that case. Since bind runs
   * afterwards, a missing view throws only after the root has been added to parent.
   */
  @NonNull
  public static FragmentMusicPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_music_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root whose descendants include all twenty-one ids. The order of checks decides
   * which id is reported when several are absent: the first in this sequence wins.
   */
  @NonNull
  public static FragmentMusicPlayerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // This id is R.id.btnFullscreen, in camel case unlike the other ids here. The layout must
      // declare exactly that name for this lookup to succeed.
      id = R.id.btnFullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btn_next;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_play_mode;
      ImageButton btnPlayMode = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayMode == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_playlist;
      ImageButton btnPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaylist == null) {
        break missingId;
      }

      id = R.id.btn_previous;
      ImageButton btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.btn_sleep_timer;
      ImageButton btnSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnSleepTimer == null) {
        break missingId;
      }

      id = R.id.fl_sleep_timer;
      FrameLayout flSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (flSleepTimer == null) {
        break missingId;
      }

      id = R.id.fl_vinyl_container;
      FrameLayout flVinylContainer = ViewBindings.findChildViewById(rootView, id);
      if (flVinylContainer == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      // findChildViewById is generic, so the declared type of each local sets the expected class.
      // A view of another class under this id fails with ClassCastException at this assignment,
      // rather than reaching the null check.
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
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

      id = R.id.ll_song_info;
      LinearLayout llSongInfo = ViewBindings.findChildViewById(rootView, id);
      if (llSongInfo == null) {
        break missingId;
      }

      id = R.id.rv_lyrics;
      RecyclerView rvLyrics = ViewBindings.findChildViewById(rootView, id);
      if (rvLyrics == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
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

      id = R.id.tv_current_time;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tv_sleep_timer_remaining;
      TextView tvSleepTimerRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvSleepTimerRemaining == null) {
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

      // Reached only when all twenty-one lookups succeeded. The root must itself be a FrameLayout,
      // or this cast throws ClassCastException.
      return new FragmentMusicPlayerBinding((FrameLayout) rootView, btnFullscreen, btnNext,
          btnPlayMode, btnPlayPause, btnPlaylist, btnPrevious, btnSleepTimer, flSleepTimer,
          flVinylContainer, ivCover, ivTonearm, ivVinylLighting, llSongInfo, rvLyrics, seekBar,
          tvAlbum, tvArtist, tvCurrentTime, tvSleepTimerRemaining, tvSongName, tvTotalTime);
    }
    // Example: with every view present except tv_album, the loop breaks with id equal to
    // R.id.tv_album. The exception text then ends with id/tv_album, the resource name resolved
    // through the root's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
