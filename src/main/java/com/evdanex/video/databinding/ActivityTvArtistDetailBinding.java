/*
 * Binds the views of the activity_tv_artist_detail layout to final, typed fields: header, photo,
 * name, alias and description texts, an album list with count and empty label, and a loading
 * indicator. The inflate overloads inflate the layout and delegate to bind. bind finds each id
 * beneath the root in order and passes the results to the private constructor. It throws on the
 * first view it cannot find, so any instance has every field set.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
 * TV端歌手详情Activity布局
 */
public final class ActivityTvArtistDetailBinding implements ViewBinding {
    /**
     * The tree root, exposed through getRoot; all other fields point at views inside it.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final NestedScrollView contentScroll;

    @NonNull
    public final ImageView ivArtistPhoto;

    @NonNull
    public final LinearLayout layoutAlbums;

    @NonNull
    public final ProgressBar progressLoading;

    @NonNull
    public final RecyclerView rvAlbums;

    /**
     * Bound as a LinearLayout, so the back button and title are reached through their own fields
     * rather than through any toolbar-specific API.
     */
    @NonNull
    public final LinearLayout toolbar;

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

    @NonNull
    public final TextView tvToolbarTitle;

    /**
     * Private; bind is the only caller, and it supplies views it has already null-checked.
     */
    private ActivityTvArtistDetailBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageButton btnBack, @NonNull NestedScrollView contentScroll,
            @NonNull ImageView ivArtistPhoto, @NonNull LinearLayout layoutAlbums,
            @NonNull ProgressBar progressLoading, @NonNull RecyclerView rvAlbums,
            @NonNull LinearLayout toolbar, @NonNull TextView tvAlbumCount,
            @NonNull TextView tvAlbumsEmpty, @NonNull TextView tvArtistAlias,
            @NonNull TextView tvArtistDescribe, @NonNull TextView tvArtistName,
            @NonNull TextView tvToolbarTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.contentScroll = contentScroll;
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
        this.tvToolbarTitle = tvToolbarTitle;
    }

    /**
     * Returns the stored root unchanged, so a caller can attach it or set it as content.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and attachToParent false, returning a root that belongs to no
     * parent.
     */
    @NonNull
    public static ActivityTvArtistDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTvArtistDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates unattached; a non-null parent only shapes the root's layout params, and
        // attaching happens separately so root remains the layout's own top view.
        View root = inflater.inflate(R.layout.activity_tv_artist_detail, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws here, before bind is reached.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks the thirteen required ids one after another and breaks out of the labeled block on
     * the first null. For example, if layout_albums is absent, btn_back, content_scroll and
     * iv_artist_photo are found, and progress_loading and every id after it are never looked up.
     */
    @NonNull
    public static ActivityTvArtistDetailBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        missingId: {
            // Recorded before each lookup so the error path can report the exact id that failed.
            id = R.id.btn_back;
            // findChildViewById yields null for an absent id, and its generic result is cast on
            // assignment, so a mismatched view type throws ClassCastException here.
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.content_scroll;
            NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
            if (contentScroll == null) {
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
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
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

            id = R.id.tv_toolbar_title;
            TextView tvToolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvToolbarTitle == null) {
                break missingId;
            }

            // Only a complete set of views gets here; the root must be a ConstraintLayout for this
            // cast to succeed.
            return new ActivityTvArtistDetailBinding((ConstraintLayout) rootView, btnBack,
                    contentScroll, ivArtistPhoto, layoutAlbums, progressLoading, rvAlbums, toolbar,
                    tvAlbumCount, tvAlbumsEmpty, tvArtistAlias, tvArtistDescribe, tvArtistName,
                    tvToolbarTitle);
        }
        // Converts the failed id to its resource name, of the form package:id/entry, so the error
        // names the view rather than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown to every caller of bind, including both inflate overloads, in place of returning
        // a binding with a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
