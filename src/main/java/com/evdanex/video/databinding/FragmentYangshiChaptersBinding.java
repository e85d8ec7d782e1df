/*
 * Gives typed, non-null references to the views of the fragment_yangshi_chapters layout so callers
 * need no id lookups of their own. Both inflate overloads build the view tree and hand it to bind,
 * which callers may also use directly on a view inflated elsewhere. bind looks up seven required
 * child views in a fixed order and either builds an instance or throws. Once an instance is built,
 * none of its references change.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * 羊屎目录页绑定类，对应 fragment_yangshi_chapters.xml。
 */
public final class FragmentYangshiChaptersBinding implements ViewBinding {

    /**
     * Holds the same object that was passed to bind, cast to LinearLayout, so the layout's root
     * element must be a LinearLayout or bind throws ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * This and every public view field below is final and never null, because the constructor is
     * reached only after all seven lookups in bind have succeeded.
     */
    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final TextView btnGotoLast;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView rvChapters;

    @NonNull
    public final TextView tvEmpty;

    @NonNull
    public final TextView tvLoadPercent;

    @NonNull
    public final TextView tvTitle;

    private FragmentYangshiChaptersBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton btnBack,
            @NonNull TextView btnGotoLast,
            @NonNull ProgressBar progressBar,
            @NonNull RecyclerView rvChapters,
            @NonNull TextView tvEmpty,
            @NonNull TextView tvLoadPercent,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnGotoLast = btnGotoLast;
        this.progressBar = progressBar;
        this.rvChapters = rvChapters;
        this.tvEmpty = tvEmpty;
        this.tvLoadPercent = tvLoadPercent;
        this.tvTitle = tvTitle;
    }

    /**
     * Narrows the View return type of ViewBinding to LinearLayout, so callers get the root without
     * a cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentYangshiChaptersBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentYangshiChaptersBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, so parent only supplies layout params and the
        // returned view is the layout's own root rather than parent. Attaching is then done by
        // hand, so parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_yangshi_chapters, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentYangshiChaptersBinding bind(@NonNull View rootView) {
        int id;

        // 任一必需视图缺失时跳出，按最后查找的 id 报错
        missingId: {
            // Lookups stop at the first miss, so with both btn_back and tv_title absent only
            // btn_back is named in the exception.
            id = R.id.btn_back;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_goto_last;
            TextView btnGotoLast = ViewBindings.findChildViewById(rootView, id);
            if (btnGotoLast == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.rv_chapters;
            RecyclerView rvChapters = ViewBindings.findChildViewById(rootView, id);
            if (rvChapters == null) {
                break missingId;
            }

            id = R.id.tv_empty;
            TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
            if (tvEmpty == null) {
                break missingId;
            }

            id = R.id.tv_load_percent;
            TextView tvLoadPercent = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadPercent == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            return new FragmentYangshiChaptersBinding(
                    (LinearLayout) rootView,
                    btnBack,
                    btnGotoLast,
                    progressBar,
                    rvChapters,
                    tvEmpty,
                    tvLoadPercent,
                    tvTitle
            );
        }
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

}
