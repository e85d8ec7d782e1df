/*
 * Binds the TV artist search item, a FrameLayout root holding a focus border, the artist photo and
 * two text views. inflate creates R.layout.item_artist_search_tv and passes its root to bind. bind
 * resolves the four children by id and builds the binding through the private constructor only
 * when all of them are present; otherwise it throws with the name of the first missing id.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * item_artist_search_tv.xml 的视图绑定类
 * 用于 TV 端歌手搜索结果的列表项
 */
public final class ItemArtistSearchTvBinding implements ViewBinding {
    /**
     * Typed as FrameLayout because bind casts the root to that class; getRoot returns it under
     * this type.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * 焦点边框视图
     */
    @NonNull
    public final View focusBorder;

    /**
     * 歌手头像
     */
    @NonNull
    public final ImageView ivArtistPhoto;

    /**
     * 专辑数量标签
     */
    @NonNull
    public final TextView tvAlbumCount;

    /**
     * 歌手姓名
     */
    @NonNull
    public final TextView tvArtistName;

    private ItemArtistSearchTvBinding(@NonNull FrameLayout rootView, @NonNull View focusBorder,
            @NonNull ImageView ivArtistPhoto, @NonNull TextView tvAlbumCount,
            @NonNull TextView tvArtistName) {
        this.rootView = rootView;
        this.focusBorder = focusBorder;
        this.ivArtistPhoto = ivArtistPhoto;
        this.tvAlbumCount = tvAlbumCount;
        this.tvArtistName = tvArtistName;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * 通过布局填充器创建视图绑定实例
     */
    @NonNull
    public static ItemArtistSearchTvBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 通过布局填充器和父容器创建视图绑定实例
     */
    @NonNull
    public static ItemArtistSearchTvBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater gets the parent only to build layout params; the view is attached by
        // addView below, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_artist_search_tv, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 绑定已存在的视图
     */
    @NonNull
    public static ItemArtistSearchTvBinding bind(@NonNull View rootView) {
        // Each lookup sets id first, so a break leaves id on the view that was not found. Because
        // the result of findChildViewById is generic, a view with the right id but the wrong class
        // fails with ClassCastException at the assignment rather than with the missing-id message.
        int id;
        missingId: {
            // focusBorder is typed only as View, so any view class carrying this id satisfies the
            // lookup.
            id = R.id.focus_border;
            View focusBorder = ViewBindings.findChildViewById(rootView, id);
            if (focusBorder == null) {
                break missingId;
            }

            id = R.id.iv_artist_photo;
            ImageView ivArtistPhoto = ViewBindings.findChildViewById(rootView, id);
            if (ivArtistPhoto == null) {
                break missingId;
            }

            id = R.id.tv_album_count;
            TextView tvAlbumCount = ViewBindings.findChildViewById(rootView, id);
            if (tvAlbumCount == null) {
                break missingId;
            }

            id = R.id.tv_artist_name;
            TextView tvArtistName = ViewBindings.findChildViewById(rootView, id);
            if (tvArtistName == null) {
                break missingId;
            }

            return new ItemArtistSearchTvBinding(
                    (FrameLayout) rootView,
                    focusBorder,
                    ivArtistPhoto,
                    tvAlbumCount,
                    tvArtistName
            );
        }
        // Reached only through a break, with id naming the first absent view in lookup order.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
