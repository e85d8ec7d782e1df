/*
 * Binds the fragment_yangshi_reader layout to ten typed fields and its LinearLayout root: three
 * ImageButtons, two LinearLayouts with ids content_container and top_toolbar, a NestedScrollView,
 * a ProgressBar and three TextViews. Both inflate overloads inflate the layout and pass its root
 * to bind, which may also be called on an existing view. bind looks up the ten ids in order and
 * throws on the first that is missing. A constructed instance therefore has every view in place
 * and keeps the same references thereafter.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * 羊屎文字阅读页绑定类，对应 fragment_yangshi_reader.xml。
 */
public final class FragmentYangshiReaderBinding implements ViewBinding {

    /**
     * Set from the view handed to bind after a cast to LinearLayout, so the layout root must be a
     * LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each public field is final and non-null, since the private constructor runs only after bind
     * finds all ten views.
     */
    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final ImageButton btnSettings;

    @NonNull
    public final ImageButton btnShelf;

    @NonNull
    public final LinearLayout contentContainer;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Typed as the AndroidX NestedScrollView, so the view with id scroll_view must be that class
     * or a subclass, or the assignment in bind fails with ClassCastException.
     */
    @NonNull
    public final NestedScrollView scrollView;

    @NonNull
    public final LinearLayout topToolbar;

    @NonNull
    public final TextView tvChapterTitle;

    @NonNull
    public final TextView tvLoadPercent;

    @NonNull
    public final TextView tvProgress;

    private FragmentYangshiReaderBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton btnBack,
            @NonNull ImageButton btnSettings,
            @NonNull ImageButton btnShelf,
            @NonNull LinearLayout contentContainer,
            @NonNull ProgressBar progressBar,
            @NonNull NestedScrollView scrollView,
            @NonNull LinearLayout topToolbar,
            @NonNull TextView tvChapterTitle,
            @NonNull TextView tvLoadPercent,
            @NonNull TextView tvProgress) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnSettings = btnSettings;
        this.btnShelf = btnShelf;
        this.contentContainer = contentContainer;
        this.progressBar = progressBar;
        this.scrollView = scrollView;
        this.topToolbar = topToolbar;
        this.tvChapterTitle = tvChapterTitle;
        this.tvLoadPercent = tvLoadPercent;
        this.tvProgress = tvProgress;
    }

    /**
     * Returns the root as LinearLayout instead of View, saving callers a cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentYangshiReaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so no layout params are generated for the root, and it is
        // left unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentYangshiReaderBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so that the inflater returns the layout root for bind instead of
        // parent, with parent still used for layout params. Attaching happens afterwards, and
        // parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_yangshi_reader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentYangshiReaderBinding bind(@NonNull View rootView) {
        int id;

        // 任一必需视图缺失时跳出，按最后查找的 id 报错
        missingId: {
            id = R.id.btn_back;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_settings;
            ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.btn_shelf;
            ImageButton btnShelf = ViewBindings.findChildViewById(rootView, id);
            if (btnShelf == null) {
                break missingId;
            }

            // Fourth lookup: if content_container were absent, btn_back, btn_settings and
            // btn_shelf would be found, the block would break here, and the message would name
            // content_container.
            id = R.id.content_container;
            LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.scroll_view;
            NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.top_toolbar;
            LinearLayout topToolbar = ViewBindings.findChildViewById(rootView, id);
            if (topToolbar == null) {
                break missingId;
            }

            id = R.id.tv_chapter_title;
            TextView tvChapterTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvChapterTitle == null) {
                break missingId;
            }

            id = R.id.tv_load_percent;
            TextView tvLoadPercent = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadPercent == null) {
                break missingId;
            }

            id = R.id.tv_progress;
            TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
            if (tvProgress == null) {
                break missingId;
            }

            // Only reached when all ten lookups succeeded; rootView is cast here, after the child
            // checks, so a missing child is reported before a wrong root type would be.
            return new FragmentYangshiReaderBinding(
                    (LinearLayout) rootView,
                    btnBack,
                    btnSettings,
                    btnShelf,
                    contentContainer,
                    progressBar,
                    scrollView,
                    topToolbar,
                    tvChapterTitle,
                    tvLoadPercent,
                    tvProgress
            );
        }
        // id still holds the failing lookup; getResourceName expands it to package:type/entry for
        // the message and throws Resources.NotFoundException for an unknown id.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

}
