/*
 * Gives typed access to the views of the activity_tv_album_detail layout: a header with back
 * button and title, cover, text fields, two text-based action views, a song list with its empty
 * label and a loading indicator. inflate builds the layout and hands its root to bind, which
 * checks each required id in order before calling the private constructor. The resulting object
 * holds only final view references into the tree from getRoot. A lookup that fails throws
 * immediately, naming the missing id.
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
 * TV端专辑详情Activity布局
 */
public final class ActivityTvAlbumDetailBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Typed as a TextView, so it is bound and clicked as plain text rather than as a Button.
     */
    @NonNull
    public final TextView btnAddAllPlaylist;

    @NonNull
    public final ImageButton btnBack;

    /**
     * Also a TextView, bound the same way as btnAddAllPlaylist.
     */
    @NonNull
    public final TextView btnPlayAll;

    @NonNull
    public final NestedScrollView contentScroll;

    @NonNull
    public final ImageView ivAlbumCover;

    @NonNull
    public final ProgressBar progressLoading;

    @NonNull
    public final RecyclerView rvSongs;

    @NonNull
    public final LinearLayout toolbar;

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

    @NonNull
    public final TextView tvToolbarTitle;

    /**
     * Reachable only through bind, which passes views it has already checked for null.
     */
    private ActivityTvAlbumDetailBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView btnAddAllPlaylist, @NonNull ImageButton btnBack,
            @NonNull TextView btnPlayAll, @NonNull NestedScrollView contentScroll,
            @NonNull ImageView ivAlbumCover, @NonNull ProgressBar progressLoading,
            @NonNull RecyclerView rvSongs, @NonNull LinearLayout toolbar,
            @NonNull TextView tvAlbumArtist, @NonNull TextView tvAlbumDescribe,
            @NonNull TextView tvAlbumName, @NonNull TextView tvAlbumTime,
            @NonNull TextView tvSongsEmpty, @NonNull TextView tvToolbarTitle) {
        this.rootView = rootView;
        this.btnAddAllPlaylist = btnAddAllPlaylist;
        this.btnBack = btnBack;
        this.btnPlayAll = btnPlayAll;
        this.contentScroll = contentScroll;
        this.ivAlbumCover = ivAlbumCover;
        this.progressLoading = progressLoading;
        this.rvSongs = rvSongs;
        this.toolbar = toolbar;
        this.tvAlbumArtist = tvAlbumArtist;
        this.tvAlbumDescribe = tvAlbumDescribe;
        this.tvAlbumName = tvAlbumName;
        this.tvAlbumTime = tvAlbumTime;
        this.tvSongsEmpty = tvSongsEmpty;
        this.tvToolbarTitle = tvToolbarTitle;
    }

    /**
     * Hands back the root stored at construction; every other field lives inside this view.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument overload with no parent and no attaching, so the caller receives
     * a detached root.
     */
    @NonNull
    public static ActivityTvAlbumDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTvAlbumDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false here on purpose: the parent, when present, only provides layout
        // params, and the manual addView below makes the root a child while root itself stays the
        // layout's top view.
        View root = inflater.inflate(R.layout.activity_tv_album_detail, parent, false);
        // parent must be non-null whenever attachToParent is true, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves the fourteen required ids in a fixed order; the first null result breaks to the
     * shared error path after the labeled block, and only a full set of views reaches the
     * constructor.
     */
    @NonNull
    public static ActivityTvAlbumDetailBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        missingId: {
            // id always holds the id of the lookup currently being tried, which is what the error
            // path reports after a break.
            id = R.id.btn_add_all_playlist;
            // A null here means no view with this id exists under rootView. A view with the id but
            // of another type fails with a ClassCastException on this assignment instead.
            TextView btnAddAllPlaylist = ViewBindings.findChildViewById(rootView, id);
            if (btnAddAllPlaylist == null) {
                break missingId;
            }

            id = R.id.btn_back;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_play_all;
            TextView btnPlayAll = ViewBindings.findChildViewById(rootView, id);
            if (btnPlayAll == null) {
                break missingId;
            }

            id = R.id.content_scroll;
            NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
            if (contentScroll == null) {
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
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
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

            id = R.id.tv_toolbar_title;
            TextView tvToolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvToolbarTitle == null) {
                break missingId;
            }

            // Reached only when every lookup found its view; the root cast assumes the layout's
            // top element is a ConstraintLayout.
            return new ActivityTvAlbumDetailBinding((ConstraintLayout) rootView, btnAddAllPlaylist,
                    btnBack, btnPlayAll, contentScroll, ivAlbumCover, progressLoading, rvSongs,
                    toolbar, tvAlbumArtist, tvAlbumDescribe, tvAlbumName, tvAlbumTime, tvSongsEmpty,
                    tvToolbarTitle);
        }
        // Looks up the readable name of the id that failed. For example, if tv_album_time is
        // absent, the earlier lookups succeed, the break leaves id at R.id.tv_album_time and the
        // name ends in id/tv_album_time.
        String missingId = rootView.getResources().getResourceName(id);
        // Reports the missing view as a NullPointerException rather than returning a binding with
        // a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
