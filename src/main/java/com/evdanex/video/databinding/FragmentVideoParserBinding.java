/*
 * Exposes the views of the fragment_video_parser layout as typed final fields, whose root is a
 * NestedScrollView. Both inflate overloads end in bind, which looks up twenty-four children by id
 * in a fixed order and stops at the first one that is absent, throwing a NullPointerException
 * named after that id. One field, rootScrollView, is not looked up at all: it is the root view
 * itself, cast during bind. Once built, the binding holds only these references, and getRoot
 * returns the same NestedScrollView object as rootScrollView.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Only bind calls the private constructor, so any instance a caller holds has every field
 * non-null.
 */
public final class FragmentVideoParserBinding implements ViewBinding {
  /**
   * The scroll view at the top of the tree, returned by getRoot. It is the same object that bind
   * stores in rootScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialCardView audioCard;

  @NonNull
  public final MaterialCardView authorCard;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnCopyCover;

  @NonNull
  public final MaterialButton btnParse;

  @NonNull
  public final MaterialButton btnParseAnother;

  @NonNull
  public final MaterialButton btnPaste;

  @NonNull
  public final MaterialCardView coverCard;

  @NonNull
  public final TextInputEditText etVideoUrl;

  @NonNull
  public final MaterialCardView imagesCard;

  @NonNull
  public final ImageView ivAuthorAvatar;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final MaterialCardView linksCard;

  @NonNull
  public final LinearLayout resultSection;

  /**
   * Not a separate child. bind fills this by casting the root rather than by a lookup, so it can
   * never be the view reported as missing.
   */
  @NonNull
  public final NestedScrollView rootScrollView;

  @NonNull
  public final RecyclerView rvAudio;

  @NonNull
  public final RecyclerView rvImages;

  @NonNull
  public final RecyclerView rvVideoLinks;

  @NonNull
  public final MaterialCardView titleCard;

  @NonNull
  public final TextView tvAuthorName;

  @NonNull
  public final TextView tvPlatformBadge;

  @NonNull
  public final TextView tvPublishTime;

  @NonNull
  public final TextView tvVideoTitle;

  @NonNull
  public final MaterialCardView videoCard;

  @NonNull
  public final PlayerView videoPlayer;

  /**
   * Stores the views as given without checking them, because bind has already rejected any null
   * before calling it.
   */
  private FragmentVideoParserBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialCardView audioCard, @NonNull MaterialCardView authorCard,
      @NonNull MaterialButton btnClear, @NonNull MaterialButton btnCopyCover,
      @NonNull MaterialButton btnParse, @NonNull MaterialButton btnParseAnother,
      @NonNull MaterialButton btnPaste, @NonNull MaterialCardView coverCard,
      @NonNull TextInputEditText etVideoUrl, @NonNull MaterialCardView imagesCard,
      @NonNull ImageView ivAuthorAvatar, @NonNull ImageView ivCover,
      @NonNull MaterialCardView linksCard, @NonNull LinearLayout resultSection,
      @NonNull NestedScrollView rootScrollView, @NonNull RecyclerView rvAudio,
      @NonNull RecyclerView rvImages, @NonNull RecyclerView rvVideoLinks,
      @NonNull MaterialCardView titleCard, @NonNull TextView tvAuthorName,
      @NonNull TextView tvPlatformBadge, @NonNull TextView tvPublishTime,
      @NonNull TextView tvVideoTitle, @NonNull MaterialCardView videoCard,
      @NonNull PlayerView videoPlayer) {
    this.rootView = rootView;
    this.audioCard = audioCard;
    this.authorCard = authorCard;
    this.btnClear = btnClear;
    this.btnCopyCover = btnCopyCover;
    this.btnParse = btnParse;
    this.btnParseAnother = btnParseAnother;
    this.btnPaste = btnPaste;
    this.coverCard = coverCard;
    this.etVideoUrl = etVideoUrl;
    this.imagesCard = imagesCard;
    this.ivAuthorAvatar = ivAuthorAvatar;
    this.ivCover = ivCover;
    this.linksCard = linksCard;
    this.resultSection = resultSection;
    this.rootScrollView = rootScrollView;
    this.rvAudio = rvAudio;
    this.rvImages = rvImages;
    this.rvVideoLinks = rvVideoLinks;
    this.titleCard = titleCard;
    this.tvAuthorName = tvAuthorName;
    this.tvPlatformBadge = tvPlatformBadge;
    this.tvPublishTime = tvPublishTime;
    this.tvVideoTitle = tvVideoTitle;
    this.videoCard = videoCard;
    this.videoPlayer = videoPlayer;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root receives no layout params from a
   * container.
   */
  @NonNull
  public static FragmentVideoParserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * LayoutInflater is called with attachToRoot false so it returns the layout root instead of the
   * parent, while a non-null parent still shapes the root's layout params. Attaching is done
   * afterwards with addView only when attachToParent is true, so that case needs a non-null
   * parent.
   */
  @NonNull
  public static FragmentVideoParserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_video_parser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds a tree inflated elsewhere. Each lookup's generic result is cast to the declared local
   * type on assignment, so an id that resolves to a different widget class fails with
   * ClassCastException rather than this method's own exception.
   */
  @NonNull
  public static FragmentVideoParserBinding bind(@NonNull View rootView) {
    // id records the id about to be looked up, so a break out of the labeled block leaves it at
    // the first missing one, which the code after the block reports.
    int id;
    missingId: {
      id = R.id.audio_card;
      MaterialCardView audioCard = ViewBindings.findChildViewById(rootView, id);
      if (audioCard == null) {
        break missingId;
      }

      id = R.id.author_card;
      MaterialCardView authorCard = ViewBindings.findChildViewById(rootView, id);
      if (authorCard == null) {
        break missingId;
      }

      id = R.id.btn_clear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_copy_cover;
      MaterialButton btnCopyCover = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCover == null) {
        break missingId;
      }

      id = R.id.btn_parse;
      MaterialButton btnParse = ViewBindings.findChildViewById(rootView, id);
      if (btnParse == null) {
        break missingId;
      }

      id = R.id.btn_parse_another;
      MaterialButton btnParseAnother = ViewBindings.findChildViewById(rootView, id);
      if (btnParseAnother == null) {
        break missingId;
      }

      id = R.id.btn_paste;
      MaterialButton btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.cover_card;
      MaterialCardView coverCard = ViewBindings.findChildViewById(rootView, id);
      if (coverCard == null) {
        break missingId;
      }

      id = R.id.et_video_url;
      TextInputEditText etVideoUrl = ViewBindings.findChildViewById(rootView, id);
      if (etVideoUrl == null) {
        break missingId;
      }

      id = R.id.images_card;
      MaterialCardView imagesCard = ViewBindings.findChildViewById(rootView, id);
      if (imagesCard == null) {
        break missingId;
      }

      id = R.id.iv_author_avatar;
      ImageView ivAuthorAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAuthorAvatar == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.links_card;
      MaterialCardView linksCard = ViewBindings.findChildViewById(rootView, id);
      if (linksCard == null) {
        break missingId;
      }

      id = R.id.result_section;
      LinearLayout resultSection = ViewBindings.findChildViewById(rootView, id);
      if (resultSection == null) {
        break missingId;
      }

      // The cast sits between lookups, so a root that is not a NestedScrollView throws
      // ClassCastException here, after result_section has been found and before rv_audio is
      // searched for.
      NestedScrollView rootScrollView = (NestedScrollView) rootView;

      id = R.id.rv_audio;
      RecyclerView rvAudio = ViewBindings.findChildViewById(rootView, id);
      if (rvAudio == null) {
        break missingId;
      }

      id = R.id.rv_images;
      RecyclerView rvImages = ViewBindings.findChildViewById(rootView, id);
      if (rvImages == null) {
        break missingId;
      }

      id = R.id.rv_video_links;
      RecyclerView rvVideoLinks = ViewBindings.findChildViewById(rootView, id);
      if (rvVideoLinks == null) {
        break missingId;
      }

      id = R.id.title_card;
      MaterialCardView titleCard = ViewBindings.findChildViewById(rootView, id);
      if (titleCard == null) {
        break missingId;
      }

      id = R.id.tv_author_name;
      TextView tvAuthorName = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthorName == null) {
        break missingId;
      }

      id = R.id.tv_platform_badge;
      TextView tvPlatformBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPlatformBadge == null) {
        break missingId;
      }

      id = R.id.tv_publish_time;
      TextView tvPublishTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPublishTime == null) {
        break missingId;
      }

      id = R.id.tv_video_title;
      TextView tvVideoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoTitle == null) {
        break missingId;
      }

      id = R.id.video_card;
      MaterialCardView videoCard = ViewBindings.findChildViewById(rootView, id);
      if (videoCard == null) {
        break missingId;
      }

      id = R.id.video_player;
      PlayerView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      // At this point all twenty-four lookups have succeeded. rootView is cast a second time for
      // the private root field, giving the same object already held in rootScrollView.
      return new FragmentVideoParserBinding((NestedScrollView) rootView, audioCard, authorCard,
          btnClear, btnCopyCover, btnParse, btnParseAnother, btnPaste, coverCard, etVideoUrl,
          imagesCard, ivAuthorAvatar, ivCover, linksCard, resultSection, rootScrollView, rvAudio,
          rvImages, rvVideoLinks, titleCard, tvAuthorName, tvPlatformBadge, tvPublishTime,
          tvVideoTitle, videoCard, videoPlayer);
    }
    // For example, if tv_publish_time is absent, every earlier lookup passes, the break leaves id
    // at R.id.tv_publish_time, and the message ends with a name of the form
    // package:id/tv_publish_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
