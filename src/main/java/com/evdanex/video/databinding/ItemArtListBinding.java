/*
 * Wraps the art-list item layout by inflating R.layout.item_art_list, or taking a view already
 * inflated, and resolving one image and four text views by id into final fields. Both inflate
 * overloads end in bind, and bind is the only caller of the private constructor, so every instance
 * has all fields set. If any required view is absent, bind throws instead of returning a partial
 * binding.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * item_art_list.xml 的视图绑定类
 * 用于艺术作品列表项，展示艺术作品信息
 */
public final class ItemArtListBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    /**
     * 艺术作品图片展示
     */
    @NonNull
    public final ImageView ivArtPic;

    /**
     * 点击量展示
     */
    @NonNull
    public final TextView tvArtHits;

    /**
     * 艺术作品简介
     */
    @NonNull
    public final TextView tvArtSummary;

    /**
     * 时间
     */
    @NonNull
    public final TextView tvArtTime;

    /**
     * 艺术作品标题
     */
    @NonNull
    public final TextView tvArtTitle;

    private ItemArtListBinding(@NonNull CardView rootView, @NonNull ImageView ivArtPic,
            @NonNull TextView tvArtHits, @NonNull TextView tvArtSummary,
            @NonNull TextView tvArtTime, @NonNull TextView tvArtTitle) {
        this.rootView = rootView;
        this.ivArtPic = ivArtPic;
        this.tvArtHits = tvArtHits;
        this.tvArtSummary = tvArtSummary;
        this.tvArtTime = tvArtTime;
        this.tvArtTitle = tvArtTitle;
    }

    /**
     * Narrows ViewBinding's View return type to CardView, the type bind casts the root to.
     */
    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * 通过布局填充器创建视图绑定实例
     */
    @NonNull
    public static ItemArtListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 通过布局填充器和父容器创建视图绑定实例
     */
    @NonNull
    public static ItemArtListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed even when not attaching, so the inflater can build layout params
        // for the root from the parent; attaching is then done by hand, which needs a non-null
        // parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_art_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 绑定已存在的视图
     */
    @NonNull
    public static ItemArtListBinding bind(@NonNull View rootView) {
        // id is declared outside the labeled block and set before each lookup, so a null result
        // breaks out with id still naming the failed view. For example, if iv_art_pic is found but
        // tv_art_hits is not, the exception names tv_art_hits; only the first absent view in this
        // order is reported.
        int id;
        missingId: {
            id = R.id.iv_art_pic;
            ImageView ivArtPic = ViewBindings.findChildViewById(rootView, id);
            if (ivArtPic == null) {
                break missingId;
            }

            id = R.id.tv_art_hits;
            TextView tvArtHits = ViewBindings.findChildViewById(rootView, id);
            if (tvArtHits == null) {
                break missingId;
            }

            id = R.id.tv_art_summary;
            TextView tvArtSummary = ViewBindings.findChildViewById(rootView, id);
            if (tvArtSummary == null) {
                break missingId;
            }

            id = R.id.tv_art_time;
            TextView tvArtTime = ViewBindings.findChildViewById(rootView, id);
            if (tvArtTime == null) {
                break missingId;
            }

            id = R.id.tv_art_title;
            TextView tvArtTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvArtTitle == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a CardView.
            return new ItemArtListBinding(
                    (CardView) rootView,
                    ivArtPic,
                    tvArtHits,
                    tvArtSummary,
                    tvArtTime,
                    tvArtTitle
            );
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
