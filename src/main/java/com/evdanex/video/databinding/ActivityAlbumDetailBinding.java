/*
 * Inflates the album detail layout and wraps its views in one object with public final fields: the
 * toolbar, album cover, album text fields, three tappable TextViews, a song list with its
 * empty-state text and a loading indicator. inflate creates the view tree and hands it to bind.
 * bind fetches each required child by ID before building the instance. A binding is therefore
 * either complete or not created at all. The fields are set once and never reassigned.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityAlbumDetailBinding implements ViewBinding {
  /**
   * Private so it cannot be replaced; getRoot exposes it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as TextView despite the button-style name, so only TextView methods are available on
   * it without a cast.
   */
  @NonNull
  public final TextView btnAddAllPlaylist;

  @NonNull
  public final TextView btnPlayAll;

  @NonNull
  public final TextView btnToggleDescribe;

  @NonNull
  public final ImageView ivAlbumCover;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvSongs;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAlbumArtist;

  @NonNull
  public final TextView tvAlbumDescribe;

  @NonNull
  public final TextView tvAlbumName;

  @NonNull
  public final TextView tvAlbumTime;

  @NonNull
  public final TextView tvSongsEmpty;

  /**
   * Only bind invokes this, once every view has been found, so no argument reaching it is null.
   */
  private ActivityAlbumDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAddAllPlaylist, @NonNull TextView btnPlayAll,
      @NonNull TextView btnToggleDescribe, @NonNull ImageView ivAlbumCover,
      @NonNull ProgressBar progressLoading, @NonNull RecyclerView rvSongs,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvAlbumArtist,
      @NonNull TextView tvAlbumDescribe, @NonNull TextView tvAlbumName,
      @NonNull TextView tvAlbumTime, @NonNull TextView tvSongsEmpty) {
    this.rootView = rootView;
    this.btnAddAllPlaylist = btnAddAllPlaylist;
    this.btnPlayAll = btnPlayAll;
    this.btnToggleDescribe = btnToggleDescribe;
    this.ivAlbumCover = ivAlbumCover;
    this.progressLoading = progressLoading;
    this.rvSongs = rvSongs;
    this.toolbar = toolbar;
    this.tvAlbumArtist = tvAlbumArtist;
    this.tvAlbumDescribe = tvAlbumDescribe;
    this.tvAlbumName = tvAlbumName;
    this.tvAlbumTime = tvAlbumTime;
    this.tvSongsEmpty = tvSongsEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlbumDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: null parent and false flag give a detached root without container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlbumDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false on purpose. With true, LayoutInflater would return the parent, and
    // bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.activity_album_detail, parent, false);
    // Requires parent to be non-null whenever attachToParent is true, since addView is called on
    // it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlbumDetailBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so the first missing view can be named in the error.
    int id;
    // Breaking from this block is the only way to reach the exception below; success leaves the
    // method through the return inside it.
    missingId: {
      id = R.id.btn_add_all_playlist;
      TextView btnAddAllPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAllPlaylist == null) {
        break missingId;
      }

      id = R.id.btn_play_all;
      TextView btnPlayAll = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayAll == null) {
        break missingId;
      }

      id = R.id.btn_toggle_describe;
      TextView btnToggleDescribe = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleDescribe == null) {
        break missingId;
      }

      id = R.id.iv_album_cover;
      ImageView ivAlbumCover = ViewBindings.findChildViewById(rootView, id);
      if (ivAlbumCover == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_songs;
      RecyclerView rvSongs = ViewBindings.findChildViewById(rootView, id);
      if (rvSongs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_album_artist;
      TextView tvAlbumArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumArtist == null) {
        break missingId;
      }

      id = R.id.tv_album_describe;
      TextView tvAlbumDescribe = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumDescribe == null) {
        break missingId;
      }

      id = R.id.tv_album_name;
      TextView tvAlbumName = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumName == null) {
        break missingId;
      }

      id = R.id.tv_album_time;
      TextView tvAlbumTime = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumTime == null) {
        break missingId;
      }

      id = R.id.tv_songs_empty;
      TextView tvSongsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvSongsEmpty == null) {
        break missingId;
      }

      // Reached only after all twelve views were found. rootView must itself be a LinearLayout, or
      // this cast throws ClassCastException.
      return new ActivityAlbumDetailBinding((LinearLayout) rootView, btnAddAllPlaylist, btnPlayAll,
          btnToggleDescribe, ivAlbumCover, progressLoading, rvSongs, toolbar, tvAlbumArtist,
          tvAlbumDescribe, tvAlbumName, tvAlbumTime, tvSongsEmpty);
    }
    // getResourceName turns the stored ID into a readable name such as one ending in id/rv_songs.
    // The first null lookup in the fixed order is the one named, even if later views are also
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
