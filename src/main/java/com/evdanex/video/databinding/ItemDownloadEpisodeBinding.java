/*
 * Binds the download-episode item: a FrameLayout root with an episode MaterialButton and a status
 * image. inflate creates R.layout.item_download_episode and hands the root to bind. bind resolves
 * both children by id and builds the binding through the private constructor only when both are
 * present.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.button.MaterialButton;

/**
 * ViewBinding for R.layout.item_download_episode
 */
public final class ItemDownloadEpisodeBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final MaterialButton btnEpisode;
    @NonNull
    public final ImageView ivStatus;

    /**
     * Only bind calls this, so btnEpisode and ivStatus are never null on an instance.
     */
    private ItemDownloadEpisodeBinding(@NonNull FrameLayout rootView,
            @NonNull MaterialButton btnEpisode, @NonNull ImageView ivStatus) {
        this.rootView = rootView;
        this.btnEpisode = btnEpisode;
        this.ivStatus = ivStatus;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDownloadEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDownloadEpisodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent only supplies layout params here; when attachToParent is true the view is
        // added below, so the parent must then be non-null.
        View root = inflater.inflate(R.layout.item_download_episode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemDownloadEpisodeBinding bind(@NonNull View rootView) {
        // id is set before each lookup, so a break leaves it on the absent view; btn_episode is
        // checked first and is the one reported if both are missing.
        int id;
        missingId: {
            id = R.id.btn_episode;
            // A view with this id that is not a MaterialButton fails with ClassCastException at
            // this assignment rather than with the missing-id message.
            MaterialButton btnEpisode = ViewBindings.findChildViewById(rootView, id);
            if (btnEpisode == null) {
                break missingId;
            }

            id = R.id.iv_status;
            ImageView ivStatus = ViewBindings.findChildViewById(rootView, id);
            if (ivStatus == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a FrameLayout.
            return new ItemDownloadEpisodeBinding((FrameLayout) rootView, btnEpisode, ivStatus);
        }
        // Converts the failed numeric id to its resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
