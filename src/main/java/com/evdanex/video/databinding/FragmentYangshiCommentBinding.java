/*
 * Binds the fragment_yangshi_comment layout to typed fields: a LinearLayout root plus seven child
 * views, among them a RecyclerView and the TextView with id btn_refresh. Either inflate overload
 * builds the view tree and passes it to bind, and bind can also be called on its own for a view
 * inflated elsewhere. bind resolves each required id in turn and throws on the first one that is
 * missing. Only then does it call the private constructor, so an instance always has every view
 * present.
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
 * 羊屎评论页绑定类，对应 fragment_yangshi_comment.xml。
 */
public final class FragmentYangshiCommentBinding implements ViewBinding {

    /**
     * Set from the view given to bind after a cast, so bind throws ClassCastException if the
     * layout root is not a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Public and final, so callers read the views directly; none can be null, since bind checks
     * each one before constructing.
     */
    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final TextView btnRefresh;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView rvComments;

    @NonNull
    public final TextView tvEmpty;

    @NonNull
    public final TextView tvLoadPercent;

    @NonNull
    public final TextView tvTitle;

    private FragmentYangshiCommentBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton btnBack,
            @NonNull TextView btnRefresh,
            @NonNull ProgressBar progressBar,
            @NonNull RecyclerView rvComments,
            @NonNull TextView tvEmpty,
            @NonNull TextView tvLoadPercent,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnRefresh = btnRefresh;
        this.progressBar = progressBar;
        this.rvComments = rvComments;
        this.tvEmpty = tvEmpty;
        this.tvLoadPercent = tvLoadPercent;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflater has nothing to build layout params from, so the root's layout_
     * attributes are not applied and the view is not attached anywhere.
     */
    @NonNull
    public static FragmentYangshiCommentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentYangshiCommentBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is fixed at false because with true the inflater would return parent
        // instead of the inflated root, and bind must receive the root. The manual addView gives
        // the same attached result, and parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_yangshi_comment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentYangshiCommentBinding bind(@NonNull View rootView) {
        int id;

        // 任一必需视图缺失时跳出，按最后查找的 id 报错
        missingId: {
            // id is updated before every lookup so that after a break it still holds the id that
            // failed. If rv_comments were missing, btn_back, btn_refresh and progress_bar would be
            // found first, and the message would name rv_comments.
            id = R.id.btn_back;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_refresh;
            TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
            if (btnRefresh == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.rv_comments;
            RecyclerView rvComments = ViewBindings.findChildViewById(rootView, id);
            if (rvComments == null) {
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

            return new FragmentYangshiCommentBinding(
                    (LinearLayout) rootView,
                    btnBack,
                    btnRefresh,
                    progressBar,
                    rvComments,
                    tvEmpty,
                    tvLoadPercent,
                    tvTitle
            );
        }
        // getResourceName gives the full package:type/entry name for the message, and itself
        // throws Resources.NotFoundException for an id the resources do not know.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

}
