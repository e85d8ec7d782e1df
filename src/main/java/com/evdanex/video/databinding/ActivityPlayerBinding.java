/*
 * Maps the activity_player layout to typed fields: navigation and action buttons, a scroll
 * container, a media3 PlayerView inside its own FrameLayout, a comment box with its button, two
 * progress bars, two RecyclerViews, a source TabLayout and a block of detail TextViews. inflate
 * creates the tree and bind checks thirty ids in a fixed order, stopping at the first that is
 * missing. The private constructor runs only when every lookup succeeds, so callers can use any
 * field without null checks for as long as they hold the instance.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.evdanex.video.R;

/**
 * ViewBinding for R.layout.activity_player: the phone player page (player on top, details, sources,
 * episodes and comments below). All fields are non-null because bind throws before construction if
 * any id is missing.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * The root is cast to LinearLayout in bind, so the layout's top-level element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnCast;

  @NonNull
  public final ImageButton btnDownload;

  @NonNull
  public final ImageButton btnFavorite;

  /**
   * A plain Button, unlike the ImageButton fields around it. The lookup for btn_load_more_comments
   * throws ClassCastException if the layout uses an incompatible class for that id.
   */
  @NonNull
  public final Button btnLoadMoreComments;

  @NonNull
  public final ImageButton btnMore;

  /**
   * Also a plain Button; etComment and btnSubmitComment come from two separate ids, and bind does
   * not check how they relate in the layout.
   */
  @NonNull
  public final Button btnSubmitComment;

  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final EditText etComment;

  @NonNull
  public final LinearLayout layoutCommentsSection;

  @NonNull
  public final LinearLayout layoutSourceSection;

  /**
   * progressBar and progressComments come from different ids, progress_bar and progress_comments,
   * so showing or hiding one never affects the other.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressComments;

  /**
   * playerContainer and playerView are looked up separately from rootView, so bind does not check
   * that the container holds the player; it only checks that both exist somewhere below the root.
   */
  @NonNull
  public final FrameLayout playerContainer;

  /**
   * The media3 PlayerView from player_view. Attaching a player to it is left to the caller; this
   * class only holds the reference.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final RatingBar ratingBar;

  /**
   * rvComments and rvEpisodes are distinct RecyclerViews; neither gets an adapter or layout
   * manager here.
   */
  @NonNull
  public final RecyclerView rvComments;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final TabLayout tabLayoutSources;

  @NonNull
  public final TextView tvActor;

  @NonNull
  public final TextView tvArea;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvDirector;

  /**
   * tvEmpty is bound like any other TextView; when it is shown or hidden is decided outside this
   * class.
   */
  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvEpisodeCount;

  @NonNull
  public final TextView tvRemarks;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvType;

  @NonNull
  public final TextView tvYear;

  /**
   * The argument order must match the order of the return statement in bind. Several neighbouring
   * parameters share a type, so swapping two of them would still compile but bind the wrong views.
   */
  private ActivityPlayerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack,
      @NonNull ImageButton btnCast,
      @NonNull ImageButton btnDownload,
      @NonNull ImageButton btnFavorite,
      @NonNull Button btnLoadMoreComments,
      @NonNull ImageButton btnMore,
      @NonNull Button btnSubmitComment,
      @NonNull NestedScrollView contentScroll,
      @NonNull EditText etComment,
      @NonNull LinearLayout layoutCommentsSection,
      @NonNull LinearLayout layoutSourceSection,
      @NonNull ProgressBar progressBar,
      @NonNull ProgressBar progressComments,
      @NonNull FrameLayout playerContainer,
      @NonNull PlayerView playerView,
      @NonNull RatingBar ratingBar,
      @NonNull RecyclerView rvComments,
      @NonNull RecyclerView rvEpisodes,
      @NonNull TabLayout tabLayoutSources,
      @NonNull TextView tvActor,
      @NonNull TextView tvArea,
      @NonNull TextView tvContent,
      @NonNull TextView tvDirector,
      @NonNull TextView tvEmpty,
      @NonNull TextView tvEpisodeCount,
      @NonNull TextView tvRemarks,
      @NonNull TextView tvScore,
      @NonNull TextView tvTitle,
      @NonNull TextView tvType,
      @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCast = btnCast;
    this.btnDownload = btnDownload;
    this.btnFavorite = btnFavorite;
    this.btnLoadMoreComments = btnLoadMoreComments;
    this.btnMore = btnMore;
    this.btnSubmitComment = btnSubmitComment;
    this.contentScroll = contentScroll;
    this.etComment = etComment;
    this.layoutCommentsSection = layoutCommentsSection;
    this.layoutSourceSection = layoutSourceSection;
    this.progressBar = progressBar;
    this.progressComments = progressComments;
    this.playerContainer = playerContainer;
    this.playerView = playerView;
    this.ratingBar = ratingBar;
    this.rvComments = rvComments;
    this.rvEpisodes = rvEpisodes;
    this.tabLayoutSources = tabLayoutSources;
    this.tvActor = tvActor;
    this.tvArea = tvArea;
    this.tvContent = tvContent;
    this.tvDirector = tvDirector;
    this.tvEmpty = tvEmpty;
    this.tvEpisodeCount = tvEpisodeCount;
    this.tvRemarks = tvRemarks;
    this.tvScore = tvScore;
    this.tvTitle = tvTitle;
    this.tvType = tvType;
    this.tvYear = tvYear;
  }

  /**
   * Returns the same LinearLayout that was passed to bind, which is what an activity would pass to
   * setContentView.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is left unattached and has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets parent's layout params apply to the root while leaving
    // the actual add to the branch below.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // attachToParent true requires parent to be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // After a break, id names the first view that was not found.
    int id;
    missingId: {
      id = R.id.btn_back;
      // Each lookup searches only below rootView. The result is assigned to the declared type, so
      // a view of a different class under the id throws ClassCastException here rather than later.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_cast;
      ImageButton btnCast = ViewBindings.findChildViewById(rootView, id);
      if (btnCast == null) {
        break missingId;
      }

      id = R.id.btn_download;
      ImageButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btn_favorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btn_load_more_comments;
      Button btnLoadMoreComments = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadMoreComments == null) {
        break missingId;
      }

      id = R.id.btn_more;
      ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btn_submit_comment;
      Button btnSubmitComment = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitComment == null) {
        break missingId;
      }

      id = R.id.content_scroll;
      // NestedScrollView is an androidx class, so the layout must use that exact class (or a
      // subclass) for content_scroll or the assignment fails.
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.et_comment;
      EditText etComment = ViewBindings.findChildViewById(rootView, id);
      if (etComment == null) {
        break missingId;
      }

      id = R.id.layout_comments_section;
      LinearLayout layoutCommentsSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutCommentsSection == null) {
        break missingId;
      }

      id = R.id.layout_source_section;
      LinearLayout layoutSourceSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutSourceSection == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_comments;
      ProgressBar progressComments = ViewBindings.findChildViewById(rootView, id);
      if (progressComments == null) {
        break missingId;
      }

      id = R.id.player_container;
      // player_container is checked before player_view, so a layout missing both reports
      // player_container.
      FrameLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.rating_bar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.rv_comments;
      RecyclerView rvComments = ViewBindings.findChildViewById(rootView, id);
      if (rvComments == null) {
        break missingId;
      }

      id = R.id.rv_episodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.tab_layout_sources;
      // tabLayoutSources is the Material TabLayout; the lookup fails if content_scroll or any
      // earlier id was missing, because checking stops at the first gap.
      TabLayout tabLayoutSources = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutSources == null) {
        break missingId;
      }

      id = R.id.tv_actor;
      TextView tvActor = ViewBindings.findChildViewById(rootView, id);
      if (tvActor == null) {
        break missingId;
      }

      id = R.id.tv_area;
      TextView tvArea = ViewBindings.findChildViewById(rootView, id);
      if (tvArea == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_director;
      TextView tvDirector = ViewBindings.findChildViewById(rootView, id);
      if (tvDirector == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_episode_count;
      TextView tvEpisodeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeCount == null) {
        break missingId;
      }

      id = R.id.tv_remarks;
      TextView tvRemarks = ViewBindings.findChildViewById(rootView, id);
      if (tvRemarks == null) {
        break missingId;
      }

      id = R.id.tv_score;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_type;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      id = R.id.tv_year;
      // tv_year is the last id checked; reaching the return below means all thirty lookups
      // returned non-null views.
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout, otherwise
      // ClassCastException is thrown even though every child was found.
      return new ActivityPlayerBinding((LinearLayout) rootView, btnBack, btnCast, btnDownload, btnFavorite, btnLoadMoreComments, btnMore, btnSubmitComment, contentScroll, etComment, layoutCommentsSection, layoutSourceSection, progressBar, progressComments, playerContainer, playerView, ratingBar, rvComments, rvEpisodes, tabLayoutSources, tvActor, tvArea, tvContent, tvDirector, tvEmpty, tvEpisodeCount, tvRemarks, tvScore, tvTitle, tvType, tvYear);
    }
    // getResourceName turns the saved id into a full name of the form package:id/entry. For
    // example, a missing tv_remarks gives a message ending in id/tv_remarks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
