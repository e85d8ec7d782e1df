/*
 * Inflates the artist detail layout and exposes its views through public final fields: the
 * toolbar, artist photo, name, alias and description texts, a toggle TextView and an albums
 * section with its list, count, empty text and loading bar. Control runs from inflate through
 * LayoutInflater into bind. bind resolves each child by ID and only then calls the private
 * constructor. Code that already holds the inflated view may call bind alone. Instances keep no
 * state beyond these fixed references.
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

public final class ActivityArtistDetailBinding implements ViewBinding {
  /**
   * Only accessible through getRoot, which returns it as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnToggleDescribe;

  @NonNull
  public final ImageView ivArtistPhoto;

  @NonNull
  public final LinearLayout layoutAlbums;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView rvAlbums;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAlbumCount;

  @NonNull
  public final TextView tvAlbumsEmpty;

  @NonNull
  public final TextView tvArtistAlias;

  @NonNull
  public final TextView tvArtistDescribe;

  @NonNull
  public final TextView tvArtistName;

  /**
   * Reached solely from bind once all lookups have succeeded, so each field ends up holding a real
   * view.
   */
  private ActivityArtistDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnToggleDescribe, @NonNull ImageView ivArtistPhoto,
      @NonNull LinearLayout layoutAlbums, @NonNull ProgressBar progressLoading,
      @NonNull RecyclerView rvAlbums, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvAlbumCount, @NonNull TextView tvAlbumsEmpty,
      @NonNull TextView tvArtistAlias, @NonNull TextView tvArtistDescribe,
      @NonNull TextView tvArtistName) {
    this.rootView = rootView;
    this.btnToggleDescribe = btnToggleDescribe;
    this.ivArtistPhoto = ivArtistPhoto;
    this.layoutAlbums = layoutAlbums;
    this.progressLoading = progressLoading;
    this.rvAlbums = rvAlbums;
    this.toolbar = toolbar;
    this.tvAlbumCount = tvAlbumCount;
    this.tvAlbumsEmpty = tvAlbumsEmpty;
    this.tvArtistAlias = tvArtistAlias;
    this.tvArtistDescribe = tvArtistDescribe;
    this.tvArtistName = tvArtistName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityArtistDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent leaves the inflated root detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityArtistDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. The parent serves only to build layout parameters, and the
    // returned View is the layout's own root.
    View root = inflater.inflate(R.layout.activity_artist_detail, parent, false);
    // addView is called on parent unchecked, so a true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityArtistDetailBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so the first missing view can be named in the error.
    int id;
    // Each null result jumps out of this labeled block to the error path. id at that point is the
    // ID of the view that was not found.
    missingId: {
      id = R.id.btn_toggle_describe;
      TextView btnToggleDescribe = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleDescribe == null) {
        break missingId;
      }

      id = R.id.iv_artist_photo;
      ImageView ivArtistPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivArtistPhoto == null) {
        break missingId;
      }

      id = R.id.layout_albums;
      LinearLayout layoutAlbums = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlbums == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.rv_albums;
      RecyclerView rvAlbums = ViewBindings.findChildViewById(rootView, id);
      if (rvAlbums == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_album_count;
      TextView tvAlbumCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumCount == null) {
        break missingId;
      }

      id = R.id.tv_albums_empty;
      TextView tvAlbumsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumsEmpty == null) {
        break missingId;
      }

      id = R.id.tv_artist_alias;
      TextView tvArtistAlias = ViewBindings.findChildViewById(rootView, id);
      if (tvArtistAlias == null) {
        break missingId;
      }

      id = R.id.tv_artist_describe;
      TextView tvArtistDescribe = ViewBindings.findChildViewById(rootView, id);
      if (tvArtistDescribe == null) {
        break missingId;
      }

      id = R.id.tv_artist_name;
      TextView tvArtistName = ViewBindings.findChildViewById(rootView, id);
      if (tvArtistName == null) {
        break missingId;
      }

      // All eleven lookups succeeded by this point. The root view must be a LinearLayout or the
      // cast throws ClassCastException.
      return new ActivityArtistDetailBinding((LinearLayout) rootView, btnToggleDescribe,
          ivArtistPhoto, layoutAlbums, progressLoading, rvAlbums, toolbar, tvAlbumCount,
          tvAlbumsEmpty, tvArtistAlias, tvArtistDescribe, tvArtistName);
    }
    // Lookups stop at the first miss, so if both tv_album_count and tv_artist_name were absent,
    // the message would name only tv_album_count, resolved to its package:type/entry resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
