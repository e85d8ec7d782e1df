/*
 * Binds the fragment_yangshi_detail layout to fifteen typed fields plus its LinearLayout root: one
 * ImageButton, one ImageView, one ProgressBar and twelve TextViews, three of which use btn_ ids.
 * Instances come only from bind, reached directly or through either inflate overload. bind
 * resolves all fifteen ids in a fixed order before calling the private constructor. A missing id
 * ends the lookup at once with a NullPointerException naming it, so a built instance never holds a
 * null view, and its references never change.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * 羊屎详情页绑定类，对应 fragment_yangshi_detail.xml。
 */
public final class FragmentYangshiDetailBinding implements ViewBinding {

    /**
     * The view passed to bind, cast to LinearLayout; any other root type makes bind throw
     * ClassCastException before this is set.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    /**
     * Bound as a TextView, as are btnRead and btnShelf, so any cast of these fields to Button
     * fails.
     */
    @NonNull
    public final TextView btnChapters;

    @NonNull
    public final TextView btnRead;

    @NonNull
    public final TextView btnShelf;

    /**
     * The only field declared as ImageView; it is bound from iv_cover and is never null once the
     * instance exists.
     */
    @NonNull
    public final ImageView ivCover;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView tvAuthor;

    @NonNull
    public final TextView tvDesc;

    @NonNull
    public final TextView tvIntroLabel;

    @NonNull
    public final TextView tvLastChapter;

    @NonNull
    public final TextView tvLoadPercent;

    @NonNull
    public final TextView tvMeta;

    @NonNull
    public final TextView tvName;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvTitle;

    /**
     * Takes the root and fifteen views in the same order that bind passes them; because it is
     * private, bind is the only caller.
     */
    private FragmentYangshiDetailBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton btnBack,
            @NonNull TextView btnChapters,
            @NonNull TextView btnRead,
            @NonNull TextView btnShelf,
            @NonNull ImageView ivCover,
            @NonNull ProgressBar progressBar,
            @NonNull TextView tvAuthor,
            @NonNull TextView tvDesc,
            @NonNull TextView tvIntroLabel,
            @NonNull TextView tvLastChapter,
            @NonNull TextView tvLoadPercent,
            @NonNull TextView tvMeta,
            @NonNull TextView tvName,
            @NonNull TextView tvStatus,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnChapters = btnChapters;
        this.btnRead = btnRead;
        this.btnShelf = btnShelf;
        this.ivCover = ivCover;
        this.progressBar = progressBar;
        this.tvAuthor = tvAuthor;
        this.tvDesc = tvDesc;
        this.tvIntroLabel = tvIntroLabel;
        this.tvLastChapter = tvLastChapter;
        this.tvLoadPercent = tvLoadPercent;
        this.tvMeta = tvMeta;
        this.tvName = tvName;
        this.tvStatus = tvStatus;
        this.tvTitle = tvTitle;
    }

    /**
     * Narrows ViewBinding's View return type to LinearLayout.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentYangshiDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater builds no layout params for the root, so its layout_
        // attributes are dropped and the view is returned unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentYangshiDetailBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so that the inflater returns the layout's root, which bind
        // needs, rather than parent, while parent still provides layout params. The view is
        // attached by addView afterwards, so parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_yangshi_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts a view inflated elsewhere as well as the one from inflate; that view must be a
     * LinearLayout containing all fifteen ids.
     */
    @NonNull
    public static FragmentYangshiDetailBinding bind(@NonNull View rootView) {
        int id;

        // 任一必需视图缺失时跳出，按最后查找的 id 报错
        missingId: {
            // Worked case: if tv_meta were missing, the eleven lookups from btn_back to
            // tv_load_percent succeed and the twelfth breaks, leaving R.id.tv_meta in id for the
            // message. tv_name, tv_status and tv_title are then never checked.
            id = R.id.btn_back;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_chapters;
            TextView btnChapters = ViewBindings.findChildViewById(rootView, id);
            if (btnChapters == null) {
                break missingId;
            }

            id = R.id.btn_read;
            TextView btnRead = ViewBindings.findChildViewById(rootView, id);
            if (btnRead == null) {
                break missingId;
            }

            id = R.id.btn_shelf;
            TextView btnShelf = ViewBindings.findChildViewById(rootView, id);
            if (btnShelf == null) {
                break missingId;
            }

            id = R.id.iv_cover;
            ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
            if (ivCover == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.tv_author;
            TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
            if (tvAuthor == null) {
                break missingId;
            }

            id = R.id.tv_desc;
            TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
            if (tvDesc == null) {
                break missingId;
            }

            id = R.id.tv_intro_label;
            TextView tvIntroLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvIntroLabel == null) {
                break missingId;
            }

            id = R.id.tv_last_chapter;
            TextView tvLastChapter = ViewBindings.findChildViewById(rootView, id);
            if (tvLastChapter == null) {
                break missingId;
            }

            id = R.id.tv_load_percent;
            TextView tvLoadPercent = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadPercent == null) {
                break missingId;
            }

            id = R.id.tv_meta;
            TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
            if (tvMeta == null) {
                break missingId;
            }

            id = R.id.tv_name;
            TextView tvName = ViewBindings.findChildViewById(rootView, id);
            if (tvName == null) {
                break missingId;
            }

            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // Reached only when all fifteen lookups returned non-null.
            return new FragmentYangshiDetailBinding(
                    (LinearLayout) rootView,
                    btnBack,
                    btnChapters,
                    btnRead,
                    btnShelf,
                    ivCover,
                    progressBar,
                    tvAuthor,
                    tvDesc,
                    tvIntroLabel,
                    tvLastChapter,
                    tvLoadPercent,
                    tvMeta,
                    tvName,
                    tvStatus,
                    tvTitle
            );
        }
        // Turns the failing id into its full resource name for the message; getResourceName itself
        // throws Resources.NotFoundException if the id is unknown.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

}
