/*
 * Binds R.layout.item_category_chip, whose root is itself a TextView with no child views to look
 * up, so the binding holds only that root.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdanex.video.R;

/**
 * ViewBinding for R.layout.item_category_chip
 */
public final class ItemCategoryChipBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    private ItemCategoryChipBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCategoryChipBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCategoryChipBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent only shapes layout params; when attachToParent is true the view is added
        // here, and the parent must then be non-null.
        View root = inflater.inflate(R.layout.item_category_chip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCategoryChipBinding bind(@NonNull View rootView) {
        // With no children to find, this null check is the only validation; a null root throws
        // NullPointerException with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Throws ClassCastException if the root is not a TextView.
        return new ItemCategoryChipBinding((TextView) rootView);
    }
}
