/*
 * Gives typed access to the views of the exo_player_control_view layout: the play/pause, seek,
 * skip, cast, fullscreen, settings and back buttons, the title, position and duration text, and a
 * DefaultTimeBar. inflate creates the layout and calls bind. bind finds thirteen children beneath
 * the root in a fixed order and returns a binding only if each one exists; otherwise it throws
 * with the name of the first missing id. Eight ids come from the app's resources and five from the
 * media3 UI library's, so the layout must declare each under the matching resource class.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ExoPlayerControlViewBinding implements ViewBinding {
  /**
   * The root is a FrameLayout; bind casts its argument to it, and getRoot returns it with that
   * type.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * btnBackPlayer is the first lookup, so when the root lacks all thirteen children, it is the one
   * reported.
   */
  @NonNull
  public final ImageButton btnBackPlayer;

  @NonNull
  public final ImageButton btnCast;

  @NonNull
  public final ImageButton btnForward15;

  @NonNull
  public final ImageButton btnFullscreen;

  @NonNull
  public final ImageButton btnRewind15;

  @NonNull
  public final ImageButton btnSkipNext;

  @NonNull
  public final ImageButton btnSkipPrevious;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  /**
   * The time bar is typed as media3's DefaultTimeBar, so a view with the exo_progress id of any
   * other class fails the assignment in bind with ClassCastException.
   */
  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final ImageButton exoSettings;

  @NonNull
  public final TextView exoTitle;

  private ExoPlayerControlViewBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnBackPlayer, @NonNull ImageButton btnCast,
      @NonNull ImageButton btnForward15, @NonNull ImageButton btnFullscreen,
      @NonNull ImageButton btnRewind15, @NonNull ImageButton btnSkipNext,
      @NonNull ImageButton btnSkipPrevious, @NonNull TextView exoDuration,
      @NonNull ImageButton exoPlayPause, @NonNull TextView exoPosition,
      @NonNull DefaultTimeBar exoProgress, @NonNull ImageButton exoSettings,
      @NonNull TextView exoTitle) {
    this.rootView = rootView;
    this.btnBackPlayer = btnBackPlayer;
    this.btnCast = btnCast;
    this.btnForward15 = btnForward15;
    this.btnFullscreen = btnFullscreen;
    this.btnRewind15 = btnRewind15;
    this.btnSkipNext = btnSkipNext;
    this.btnSkipPrevious = btnSkipPrevious;
    this.exoDuration = exoDuration;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.exoSettings = exoSettings;
    this.exoTitle = exoTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExoPlayerControlViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExoPlayerControlViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and added below only on request; a true attachToParent with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.exo_player_control_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExoPlayerControlViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_back_player;
      // Each lookup sets id first and breaks on null, so later lookups are skipped and id names
      // the view that was not found.
      ImageButton btnBackPlayer = ViewBindings.findChildViewById(rootView, id);
      if (btnBackPlayer == null) {
        break missingId;
      }

      id = R.id.btn_cast;
      ImageButton btnCast = ViewBindings.findChildViewById(rootView, id);
      if (btnCast == null) {
        break missingId;
      }

      id = R.id.btn_forward_15;
      ImageButton btnForward15 = ViewBindings.findChildViewById(rootView, id);
      if (btnForward15 == null) {
        break missingId;
      }

      id = R.id.btn_fullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btn_rewind_15;
      ImageButton btnRewind15 = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind15 == null) {
        break missingId;
      }

      id = R.id.btn_skip_next;
      ImageButton btnSkipNext = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipNext == null) {
        break missingId;
      }

      id = R.id.btn_skip_previous;
      ImageButton btnSkipPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipPrevious == null) {
        break missingId;
      }

      // From here through exo_settings, the ids belong to the media3 UI resource class rather than
      // the app's R.
      id = androidx.media3.ui.R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_play_pause;
      ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_settings;
      ImageButton exoSettings = ViewBindings.findChildViewById(rootView, id);
      if (exoSettings == null) {
        break missingId;
      }

      // exo_title, though named like the library ids, is looked up through the app's own R.
      id = R.id.exo_title;
      TextView exoTitle = ViewBindings.findChildViewById(rootView, id);
      if (exoTitle == null) {
        break missingId;
      }

      // The cast to FrameLayout runs only after all thirteen lookups succeed; a root of another
      // type throws ClassCastException here.
      return new ExoPlayerControlViewBinding((FrameLayout) rootView, btnBackPlayer, btnCast,
          btnForward15, btnFullscreen, btnRewind15, btnSkipNext, btnSkipPrevious, exoDuration,
          exoPlayPause, exoPosition, exoProgress, exoSettings, exoTitle);
    }
    // For example, if the layout lacks btn_cast, id is R.id.btn_cast at the break and the message
    // names it, even when views later in the order are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
