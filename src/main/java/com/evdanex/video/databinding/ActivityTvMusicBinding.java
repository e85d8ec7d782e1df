/*
 * Bundles the twenty-three child views of the activity_tv_music layout, whose root is a
 * LinearLayout, into one holder with a typed field per view. The inflate overloads create the
 * layout and pass its root to bind, and bind can also wrap a root inflated elsewhere. bind looks
 * up every child by ID in alphabetical order and calls the private constructor only when all are
 * present, so a holder never carries a null field. If any lookup fails, it throws a
 * NullPointerException carrying the resource name of the first missing ID instead of returning a
 * partial holder.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ActivityTvMusicBinding implements ViewBinding {
  /**
   * Same object as the view passed to bind; getRoot exposes it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Typed as TextView despite its button-style name, so only TextView methods are available on it
   * without a cast.
   */
  @NonNull
  public final TextView btnChartSelector;

  @NonNull
  public final ImageButton btnExpandPlayer;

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
  public final ImageButton btnSearch;

  @NonNull
  public final TextView btnSourceKuwo;

  @NonNull
  public final TextView btnSourceNetease;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final FrameLayout flMiniVinyl;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivNowPlayingCover;

  @NonNull
  public final FrameLayout nowPlayingBar;

  @NonNull
  public final ProgressBar pbNowPlayingProgress;

  @NonNull
  public final LinearLayout searchBarContainer;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvNowPlayingArtist;

  @NonNull
  public final TextView tvNowPlayingLyric;

  @NonNull
  public final TextView tvNowPlayingName;

  @NonNull
  public final TextView tvNowPlayingTime;

  /**
   * Arguments follow the same order as the lookups in bind. The list holds eight ImageButtons and
   * seven TextViews, so swapping two of one type still compiles but binds the wrong view; keep
   * both orders aligned when adding a view.
   */
  private ActivityTvMusicBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnChartSelector, @NonNull ImageButton btnExpandPlayer,
      @NonNull ImageButton btnNext, @NonNull ImageButton btnPlayMode,
      @NonNull ImageButton btnPlayPause, @NonNull ImageButton btnPlaylist,
      @NonNull ImageButton btnPrevious, @NonNull ImageButton btnSearch,
      @NonNull TextView btnSourceKuwo, @NonNull TextView btnSourceNetease, @NonNull EditText etSearch,
      @NonNull FrameLayout flMiniVinyl, @NonNull FrameLayout fragmentContainer,
      @NonNull ImageView ivNowPlayingCover, @NonNull FrameLayout nowPlayingBar,
      @NonNull ProgressBar pbNowPlayingProgress, @NonNull LinearLayout searchBarContainer,
      @NonNull LinearLayout toolbar, @NonNull TextView tvNowPlayingArtist,
      @NonNull TextView tvNowPlayingLyric, @NonNull TextView tvNowPlayingName,
      @NonNull TextView tvNowPlayingTime) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChartSelector = btnChartSelector;
    this.btnExpandPlayer = btnExpandPlayer;
    this.btnNext = btnNext;
    this.btnPlayMode = btnPlayMode;
    this.btnPlayPause = btnPlayPause;
    this.btnPlaylist = btnPlaylist;
    this.btnPrevious = btnPrevious;
    this.btnSearch = btnSearch;
    this.btnSourceKuwo = btnSourceKuwo;
    this.btnSourceNetease = btnSourceNetease;
    this.etSearch = etSearch;
    this.flMiniVinyl = flMiniVinyl;
    this.fragmentContainer = fragmentContainer;
    this.ivNowPlayingCover = ivNowPlayingCover;
    this.nowPlayingBar = nowPlayingBar;
    this.pbNowPlayingProgress = pbNowPlayingProgress;
    this.searchBarContainer = searchBarContainer;
    this.toolbar = toolbar;
    this.tvNowPlayingArtist = tvNowPlayingArtist;
    this.tvNowPlayingLyric = tvNowPlayingLyric;
    this.tvNowPlayingName = tvNowPlayingName;
    this.tvNowPlayingTime = tvNowPlayingTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvMusicBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate: no parent supplies layout params and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the parent only a source of layout params, so the
    // returned root is the layout's own LinearLayout rather than the parent.
    View root = inflater.inflate(R.layout.activity_tv_music, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null when attachToParent is true. The root is added before bind,
      // so a failed bind leaves it attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvMusicBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step records its ID before searching the descendants of rootView, so breaking out
    // leaves id on the view that was not found.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // The return type of findChildViewById is inferred from this variable, so the view with this
      // ID must be a TextView or subclass. A view of another class fails here with
      // ClassCastException, not with the missing-view message.
      id = R.id.btn_chart_selector;
      TextView btnChartSelector = ViewBindings.findChildViewById(rootView, id);
      if (btnChartSelector == null) {
        break missingId;
      }

      id = R.id.btn_expand_player;
      ImageButton btnExpandPlayer = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandPlayer == null) {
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

      id = R.id.btn_search;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btn_source_kuwo;
      TextView btnSourceKuwo = ViewBindings.findChildViewById(rootView, id);
      if (btnSourceKuwo == null) {
        break missingId;
      }

      id = R.id.btn_source_netease;
      TextView btnSourceNetease = ViewBindings.findChildViewById(rootView, id);
      if (btnSourceNetease == null) {
        break missingId;
      }

      // An EditText is required here; a plain TextView with this ID would fail the implicit cast
      // rather than being reported missing.
      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.fl_mini_vinyl;
      FrameLayout flMiniVinyl = ViewBindings.findChildViewById(rootView, id);
      if (flMiniVinyl == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iv_now_playing_cover;
      ImageView ivNowPlayingCover = ViewBindings.findChildViewById(rootView, id);
      if (ivNowPlayingCover == null) {
        break missingId;
      }

      id = R.id.now_playing_bar;
      FrameLayout nowPlayingBar = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingBar == null) {
        break missingId;
      }

      id = R.id.pb_now_playing_progress;
      ProgressBar pbNowPlayingProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbNowPlayingProgress == null) {
        break missingId;
      }

      id = R.id.search_bar_container;
      LinearLayout searchBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchBarContainer == null) {
        break missingId;
      }

      // Because the order is alphabetical, if both toolbar and tv_now_playing_name are absent, the
      // exception names toolbar and the later lookups never run.
      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_now_playing_artist;
      TextView tvNowPlayingArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvNowPlayingArtist == null) {
        break missingId;
      }

      id = R.id.tv_now_playing_lyric;
      TextView tvNowPlayingLyric = ViewBindings.findChildViewById(rootView, id);
      if (tvNowPlayingLyric == null) {
        break missingId;
      }

      id = R.id.tv_now_playing_name;
      TextView tvNowPlayingName = ViewBindings.findChildViewById(rootView, id);
      if (tvNowPlayingName == null) {
        break missingId;
      }

      id = R.id.tv_now_playing_time;
      TextView tvNowPlayingTime = ViewBindings.findChildViewById(rootView, id);
      if (tvNowPlayingTime == null) {
        break missingId;
      }

      // All twenty-three lookups succeeded to get here. The root must itself be a LinearLayout for
      // the cast, and the argument order must match the constructor's parameters.
      return new ActivityTvMusicBinding((LinearLayout) rootView, btnBack, btnChartSelector,
          btnExpandPlayer, btnNext, btnPlayMode, btnPlayPause, btnPlaylist, btnPrevious, btnSearch,
          btnSourceKuwo, btnSourceNetease, etSearch, flMiniVinyl, fragmentContainer, ivNowPlayingCover,
          nowPlayingBar, pbNowPlayingProgress, searchBarContainer, toolbar, tvNowPlayingArtist,
          tvNowPlayingLyric, tvNowPlayingName, tvNowPlayingTime);
    }
    // For example, a layout without tv_now_playing_time passes twenty-two lookups, id ends as
    // R.id.tv_now_playing_time, and the thrown message ends with package:id/tv_now_playing_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
