/*
 * Binds the comment item layout: a LinearLayout root holding an avatar, username, time and content
 * texts, four action texts, and two LinearLayouts resolved from the ids layout_sub_comments and
 * sub_comments_container. inflate builds R.layout.item_comment and passes the root to bind. bind
 * resolves all ten children by id before creating the binding, so a caller holding an instance can
 * use every field without null checks. If any child is absent, bind throws and names the first
 * missing id.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * ViewBinding for R.layout.item_comment
 */
public final class ItemCommentBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView btnDown;
    @NonNull
    public final TextView btnReply;
    @NonNull
    public final TextView btnReport;
    @NonNull
    public final TextView btnUp;
    @NonNull
    public final ImageView ivAvatar;
    /**
     * layoutSubComments and subCommentsContainer are separate LinearLayouts taken from two
     * different ids, and bind requires both.
     */
    @NonNull
    public final LinearLayout layoutSubComments;
    @NonNull
    public final LinearLayout subCommentsContainer;
    @NonNull
    public final TextView tvContent;
    @NonNull
    public final TextView tvTime;
    @NonNull
    public final TextView tvUsername;

    /**
     * Private; bind calls it only after all ten lookups succeed, which is what guarantees the
     * non-null fields.
     */
    private ItemCommentBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDown,
            @NonNull TextView btnReply, @NonNull TextView btnReport, @NonNull TextView btnUp,
            @NonNull ImageView ivAvatar, @NonNull LinearLayout layoutSubComments,
            @NonNull LinearLayout subCommentsContainer, @NonNull TextView tvContent,
            @NonNull TextView tvTime, @NonNull TextView tvUsername) {
        this.rootView = rootView;
        this.btnDown = btnDown;
        this.btnReply = btnReply;
        this.btnReport = btnReport;
        this.btnUp = btnUp;
        this.ivAvatar = ivAvatar;
        this.layoutSubComments = layoutSubComments;
        this.subCommentsContainer = subCommentsContainer;
        this.tvContent = tvContent;
        this.tvTime = tvTime;
        this.tvUsername = tvUsername;
    }

    /**
     * Returns the root as LinearLayout, the type bind casts it to.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches the view; when attachToParent is true, addView does, so the
        // parent must then be non-null.
        View root = inflater.inflate(R.layout.item_comment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCommentBinding bind(@NonNull View rootView) {
        // id is overwritten before each of the ten lookups, so when one returns null and breaks
        // out, id names that view. Lookups run in the order written, starting with btn_down; for
        // example, if btn_down, btn_reply and btn_report are found but btn_up is not, the
        // exception names btn_up even if later views are also missing.
        int id;
        missingId: {
            id = R.id.btn_down;
            TextView btnDown = ViewBindings.findChildViewById(rootView, id);
            if (btnDown == null) {
                break missingId;
            }

            id = R.id.btn_reply;
            TextView btnReply = ViewBindings.findChildViewById(rootView, id);
            if (btnReply == null) {
                break missingId;
            }

            id = R.id.btn_report;
            TextView btnReport = ViewBindings.findChildViewById(rootView, id);
            if (btnReport == null) {
                break missingId;
            }

            id = R.id.btn_up;
            TextView btnUp = ViewBindings.findChildViewById(rootView, id);
            if (btnUp == null) {
                break missingId;
            }

            id = R.id.iv_avatar;
            ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
            if (ivAvatar == null) {
                break missingId;
            }

            id = R.id.layout_sub_comments;
            LinearLayout layoutSubComments = ViewBindings.findChildViewById(rootView, id);
            if (layoutSubComments == null) {
                break missingId;
            }

            id = R.id.sub_comments_container;
            LinearLayout subCommentsContainer = ViewBindings.findChildViewById(rootView, id);
            if (subCommentsContainer == null) {
                break missingId;
            }

            id = R.id.tv_content;
            TextView tvContent = ViewBindings.findChildViewById(rootView, id);
            if (tvContent == null) {
                break missingId;
            }

            id = R.id.tv_time;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            id = R.id.tv_username;
            TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
            if (tvUsername == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a LinearLayout.
            return new ItemCommentBinding((LinearLayout) rootView, btnDown, btnReply, btnReport,
                    btnUp, ivAvatar, layoutSubComments, subCommentsContainer, tvContent, tvTime,
                    tvUsername);
        }
        // Turns the id of the first missing view into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
