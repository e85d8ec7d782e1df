/*
 * Binds the artist search result item: inflate builds R.layout.item_artist_search and hands the
 * root to bind, which resolves the photo and three text views and stores them with the root. The
 * root appears twice, as rootView behind getRoot and as the public cardItem field, and both hold
 * the same MaterialCardView object. Instances come only from bind, so every field is non-null.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.card.MaterialCardView;

/**
 * item_artist_search.xml 的视图绑定类
 * 用于歌手搜索结果的列表项
 */
public final class ItemArtistSearchBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * 卡片根视图
     */
    @NonNull
    public final MaterialCardView cardItem;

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
     * 歌手别名
     */
    @NonNull
    public final TextView tvArtistAlias;

    /**
     * 歌手姓名
     */
    @NonNull
    public final TextView tvArtistName;

    /**
     * When called from bind, rootView and cardItem receive the same object.
     */
    private ItemArtistSearchBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView cardItem,
            @NonNull ImageView ivArtistPhoto, @NonNull TextView tvAlbumCount,
            @NonNull TextView tvArtistAlias, @NonNull TextView tvArtistName) {
        this.rootView = rootView;
        this.cardItem = cardItem;
        this.ivArtistPhoto = ivArtistPhoto;
        this.tvAlbumCount = tvAlbumCount;
        this.tvArtistAlias = tvArtistAlias;
        this.tvArtistName = tvArtistName;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    /**
     * 通过布局填充器创建视图绑定实例
     */
    @NonNull
    public static ItemArtistSearchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 通过布局填充器和父容器创建视图绑定实例
     */
    @NonNull
    public static ItemArtistSearchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attachToRoot false lets the inflater derive layout params, and
        // addView then attaches the view; attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.item_artist_search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 绑定已存在的视图
     */
    @NonNull
    public static ItemArtistSearchBinding bind(@NonNull View rootView) {
        // 根视图自身就是卡片视图
        MaterialCardView cardItem = (MaterialCardView) rootView;

        // The cast to MaterialCardView above runs first, so a root of another type fails with
        // ClassCastException before any child lookup. A missing child breaks out with id still set
        // to it; for example, if the photo and album count are found but tv_artist_alias is not,
        // the message names tv_artist_alias.
        int id;
        missingId: {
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

            id = R.id.tv_artist_alias;
            TextView tvArtistAlias = ViewBindings.findChildViewById(rootView, id);
            if (tvArtistAlias == null) {
                break missingId;
            }

            id = R.id.tv_artist_name;
            TextView tvArtistName = ViewBindings.findChildViewById(rootView, id);
            if (tvArtistName == null) {
                break missingId;
            }

            return new ItemArtistSearchBinding(
                    (MaterialCardView) rootView,
                    cardItem,
                    ivArtistPhoto,
                    tvAlbumCount,
                    tvArtistAlias,
                    tvArtistName
            );
        }
        // getResourceName turns the numeric id into its resource name so the message shows the
        // layout id that was not found.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
