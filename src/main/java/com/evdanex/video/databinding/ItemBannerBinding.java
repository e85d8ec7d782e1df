/*
 * Binds the banner item layout: a FrameLayout root with one image and two text views. Both inflate
 * overloads inflate R.layout.item_banner without letting the inflater attach it, then pass the
 * root to bind. bind resolves the children by id and builds the binding only when all three are
 * present.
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
 * ViewBinding for R.layout.item_banner
 */
public final class ItemBannerBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ImageView ivBanner;
    @NonNull
    public final TextView tvBannerSubtitle;
    @NonNull
    public final TextView tvBannerTitle;

    /**
     * Private, so only bind creates instances, and only after every view has been found.
     */
    private ItemBannerBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivBanner,
            @NonNull TextView tvBannerSubtitle, @NonNull TextView tvBannerTitle) {
        this.rootView = rootView;
        this.ivBanner = ivBanner;
        this.tvBannerSubtitle = tvBannerSubtitle;
        this.tvBannerTitle = tvBannerTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBannerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here; when attachToParent is true, the root is added by
        // hand, so the parent must then be non-null.
        View root = inflater.inflate(R.layout.item_banner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemBannerBinding bind(@NonNull View rootView) {
        // id is updated before each lookup, so a break leaves it on the failed view. For example,
        // if iv_banner is found and tv_banner_subtitle is not, the error names tv_banner_subtitle.
        int id;
        missingId: {
            id = R.id.iv_banner;
            ImageView ivBanner = ViewBindings.findChildViewById(rootView, id);
            if (ivBanner == null) {
                break missingId;
            }

            id = R.id.tv_banner_subtitle;
            TextView tvBannerSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvBannerSubtitle == null) {
                break missingId;
            }

            id = R.id.tv_banner_title;
            TextView tvBannerTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvBannerTitle == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a FrameLayout.
            return new ItemBannerBinding((FrameLayout) rootView, ivBanner, tvBannerSubtitle, tvBannerTitle);
        }
        // The local String shares its name with the block label, which Java allows because labels
        // have their own namespace.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
