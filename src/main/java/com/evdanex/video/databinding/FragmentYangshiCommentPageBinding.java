/*
 * Binds the fragment_yangshi_comment_page layout, whose LinearLayout root contains a WebView, a
 * FrameLayout with id loading_overlay, a ProgressBar, two TextViews, an ImageButton and a nested
 * LinearLayout with id top_toolbar. Callers obtain an instance from an inflate overload or from
 * bind on an existing view, and both paths go through bind. bind checks all seven ids and throws
 * if one is absent, so every field of a built instance refers to a real view.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * 羊屎网页评论页绑定类，对应 fragment_yangshi_comment_page.xml。
 * 此布局包含 top_toolbar。
 */
public final class FragmentYangshiCommentPageBinding implements ViewBinding {

    /**
     * bind casts its argument to LinearLayout before storing it here, so a different root type in
     * the layout makes bind throw ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * All public fields are final and non-null; bind constructs the instance only after finding
     * each one.
     */
    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final FrameLayout loadingOverlay;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final LinearLayout topToolbar;

    @NonNull
    public final TextView tvLoadPercent;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final WebView webView;

    private FragmentYangshiCommentPageBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton btnBack,
            @NonNull FrameLayout loadingOverlay,
            @NonNull ProgressBar progressBar,
            @NonNull LinearLayout topToolbar,
            @NonNull TextView tvLoadPercent,
            @NonNull TextView tvTitle,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.loadingOverlay = loadingOverlay;
        this.progressBar = progressBar;
        this.topToolbar = topToolbar;
        this.tvLoadPercent = tvLoadPercent;
        this.tvTitle = tvTitle;
        this.webView = webView;
    }

    /**
     * Returns the stored root as a LinearLayout rather than a plain View, so callers need no cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentYangshiCommentPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentYangshiCommentPageBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false so the result is the layout root, which bind requires,
        // while parent still supplies layout params. When attachToParent is true, the root is
        // added to parent afterwards, so parent must then be non-null.
        View root = inflater.inflate(R.layout.fragment_yangshi_comment_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentYangshiCommentPageBinding bind(@NonNull View rootView) {
        int id;

        // 任一必需视图缺失时跳出，按最后查找的 id 报错
        missingId: {
            id = R.id.btn_back;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            // Checked second: if loading_overlay is absent, the block breaks right after btn_back
            // succeeds, and the message names loading_overlay.
            id = R.id.loading_overlay;
            FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.top_toolbar;
            LinearLayout topToolbar = ViewBindings.findChildViewById(rootView, id);
            if (topToolbar == null) {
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

            id = R.id.web_view;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            return new FragmentYangshiCommentPageBinding(
                    (LinearLayout) rootView,
                    btnBack,
                    loadingOverlay,
                    progressBar,
                    topToolbar,
                    tvLoadPercent,
                    tvTitle,
                    webView
            );
        }
        // Runs only after a break, with id holding the missing view's id; the NullPointerException
        // message is the resource name appended to a fixed prefix.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

}
