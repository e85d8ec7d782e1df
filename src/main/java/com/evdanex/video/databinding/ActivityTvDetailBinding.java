/*
 * Gives typed access to the views of the activity_tv_detail layout, so callers need no
 * findViewById calls or casts. Either inflate overload builds the view tree from that layout and
 * passes its root to bind. bind fetches every required child by id in a fixed order and hands
 * them, with the root, to the private constructor. The result holds one final reference per view
 * and keeps no other state.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Each public field is final and set once in the constructor; only bind calls that constructor,
 * and bind throws before construction if any lookup fails, so none of the fields is ever null.
 */
public final class ActivityTvDetailBinding implements ViewBinding {
  /**
   * Top view of the inflated layout; it is kept private and returned by getRoot, whose return type
   * narrows View to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnExpandEpisodes;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final Button btnSourceSelect;

  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final LinearLayout layoutEpisodesSection;

  @NonNull
  public final LinearLayout layoutSourceSection;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RatingBar ratingBar;

  /**
   * Only the view reference is held here; nothing in this class sets an adapter or layout manager,
   * so the caller must attach both before any items can appear.
   */
  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvActor;

  @NonNull
  public final TextView tvArea;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvDirector;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvToolbarTitle;

  @NonNull
  public final TextView tvType;

  @NonNull
  public final TextView tvYear;

  /**
   * Private so that bind is the single way to get an instance; arguments arrive in field
   * declaration order and are stored without checks, relying on bind having already found each
   * one.
   */
  private ActivityTvDetailBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnExpandEpisodes, @NonNull ImageButton btnFavorite,
      @NonNull Button btnSourceSelect, @NonNull NestedScrollView contentScroll,
      @NonNull ImageView ivPoster, @NonNull LinearLayout layoutEpisodesSection,
      @NonNull LinearLayout layoutSourceSection, @NonNull ProgressBar progressBar,
      @NonNull RatingBar ratingBar, @NonNull RecyclerView rvEpisodes, @NonNull LinearLayout toolbar,
      @NonNull TextView tvActor, @NonNull TextView tvArea, @NonNull TextView tvContent,
      @NonNull TextView tvDirector, @NonNull TextView tvScore, @NonNull TextView tvTitle,
      @NonNull TextView tvToolbarTitle, @NonNull TextView tvType, @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnExpandEpisodes = btnExpandEpisodes;
    this.btnFavorite = btnFavorite;
    this.btnSourceSelect = btnSourceSelect;
    this.contentScroll = contentScroll;
    this.ivPoster = ivPoster;
    this.layoutEpisodesSection = layoutEpisodesSection;
    this.layoutSourceSection = layoutSourceSection;
    this.progressBar = progressBar;
    this.ratingBar = ratingBar;
    this.rvEpisodes = rvEpisodes;
    this.toolbar = toolbar;
    this.tvActor = tvActor;
    this.tvArea = tvArea;
    this.tvContent = tvContent;
    this.tvDirector = tvDirector;
    this.tvScore = tvScore;
    this.tvTitle = tvTitle;
    this.tvToolbarTitle = tvToolbarTitle;
    this.tvType = tvType;
    this.tvYear = tvYear;
  }

  /**
   * Returns the same root that was given to bind, letting the caller place the whole tree, for
   * example through setContentView.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attachment, so the root gets no layout params
   * derived from a parent.
   */
  @NonNull
  public static ActivityTvDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here, so the inflater never adds the view itself; a non-null
    // parent still lets the inflater build layout params that match it.
    View root = inflater.inflate(R.layout.activity_tv_detail, parent, false);
    if (attachToParent) {
      // Attachment is done by hand after inflation, so the tree is already inside parent when bind
      // runs.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose tree holds the expected ids, not only one produced by inflate here, so
   * a caller can bind a view it inflated elsewhere.
   */
  @NonNull
  public static ActivityTvDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      // Setting id before each lookup is what lets the code after the block report exactly which
      // view was absent.
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_expand_episodes;
      Button btnExpandEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandEpisodes == null) {
        break missingId;
      }

      id = R.id.btn_favorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btn_source_select;
      Button btnSourceSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnSourceSelect == null) {
        break missingId;
      }

      id = R.id.content_scroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.iv_poster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.layout_episodes_section;
      LinearLayout layoutEpisodesSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutEpisodesSection == null) {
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

      id = R.id.rating_bar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.rv_episodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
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

      id = R.id.tv_toolbar_title;
      TextView tvToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvToolbarTitle == null) {
        break missingId;
      }

      id = R.id.tv_type;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      id = R.id.tv_year;
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups succeed; the cast requires rootView itself to be
      // a ConstraintLayout, otherwise a ClassCastException is thrown here.
      return new ActivityTvDetailBinding((ConstraintLayout) rootView, btnBack, btnExpandEpisodes,
          btnFavorite, btnSourceSelect, contentScroll, ivPoster, layoutEpisodesSection,
          layoutSourceSection, progressBar, ratingBar, rvEpisodes, toolbar, tvActor, tvArea,
          tvContent, tvDirector, tvScore, tvTitle, tvToolbarTitle, tvType, tvYear);
    }
    // Only a break gets here, so id holds the first id whose lookup returned null; for example, if
    // btn_back is found but btn_expand_episodes is not, id is R.id.btn_expand_episodes and
    // getResourceName turns it into its package:id/name text.
    String missingId = rootView.getResources().getResourceName(id);
    // A failed lookup ends the whole bind, so callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
