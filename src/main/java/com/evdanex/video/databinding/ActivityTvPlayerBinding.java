/*
 * Binds the TV video player screen: a FrameLayout root holding 14 required views, among them a
 * SurfaceView, an AspectRatioFrameLayout container, a seek bar, time labels, a controls overlay
 * and five image buttons. Both inflate overloads inflate activity_tv_player and pass the root to
 * bind. bind looks up every view by ID and calls the private constructor only after all of them
 * are found. A missing view ends in an exception naming it, so callers never see a partly filled
 * binding.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ActivityTvPlayerBinding implements ViewBinding {
  /**
   * Handed out by getRoot. It must be a FrameLayout, since bind casts the root to that class.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Like every public field here, it is final, non-null once built, and tied to the views of one
   * inflation.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnEpisodeList;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPrevious;

  @NonNull
  public final LinearLayout controlsOverlay;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvEpisodeInfo;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTotalTime;

  /**
   * Typed as the media3 AspectRatioFrameLayout, so the layout must declare that class for
   * video_container. A plain FrameLayout would fail with ClassCastException in bind.
   */
  @NonNull
  public final AspectRatioFrameLayout videoContainer;

  /**
   * Performs no lookup or validation. It trusts bind to pass only non-null views.
   */
  private ActivityTvPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnEpisodeList, @NonNull ImageButton btnNext,
      @NonNull ImageButton btnPlayPause, @NonNull ImageButton btnPrevious,
      @NonNull LinearLayout controlsOverlay, @NonNull ProgressBar progressBar,
      @NonNull SeekBar seekBar, @NonNull SurfaceView surfaceView, @NonNull TextView tvCurrentTime,
      @NonNull TextView tvEpisodeInfo, @NonNull TextView tvTitle, @NonNull TextView tvTotalTime,
      @NonNull AspectRatioFrameLayout videoContainer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnEpisodeList = btnEpisodeList;
    this.btnNext = btnNext;
    this.btnPlayPause = btnPlayPause;
    this.btnPrevious = btnPrevious;
    this.controlsOverlay = controlsOverlay;
    this.progressBar = progressBar;
    this.seekBar = seekBar;
    this.surfaceView = surfaceView;
    this.tvCurrentTime = tvCurrentTime;
    this.tvEpisodeInfo = tvEpisodeInfo;
    this.tvTitle = tvTitle;
    this.tvTotalTime = tvTotalTime;
    this.videoContainer = videoContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without parent-based layout params. The caller attaches
    // getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only guides the root's LayoutParams, since attachToRoot is false. Attaching, if
    // wanted, is done in the next step.
    View root = inflater.inflate(R.layout.activity_tv_player, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, or NullPointerException is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order of these searches decides which view an error names: id always holds the ID of the
    // search in progress. If surface_view and video_container were both absent, surface_view would
    // be reported, since it comes first.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_episode_list;
      ImageButton btnEpisodeList = ViewBindings.findChildViewById(rootView, id);
      if (btnEpisodeList == null) {
        break missingId;
      }

      id = R.id.btn_next;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_previous;
      ImageButton btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.controls_overlay;
      LinearLayout controlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (controlsOverlay == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.surface_view;
      // The search reaches views at any depth below rootView, so this still finds surface_view if
      // it is nested inside video_container, which is looked up later.
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.tv_current_time;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tv_episode_info;
      TextView tvEpisodeInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeInfo == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_total_time;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      id = R.id.video_container;
      AspectRatioFrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a FrameLayout.
      return new ActivityTvPlayerBinding((FrameLayout) rootView, btnBack, btnEpisodeList, btnNext,
          btnPlayPause, btnPrevious, controlsOverlay, progressBar, seekBar, surfaceView,
          tvCurrentTime, tvEpisodeInfo, tvTitle, tvTotalTime, videoContainer);
    }
    // Converts the failed ID into its resource name, such as one ending in id/surface_view, so the
    // exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
