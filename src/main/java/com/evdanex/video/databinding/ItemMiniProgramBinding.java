/*
 * Inflates the item_mini_program layout and keeps typed references to its FrameLayout root, one
 * ImageView and one TextView, so callers reach these views through fields instead of repeated
 * lookups. Both inflate overloads end in bind. bind finds each child by ID and calls the private
 * constructor only when every lookup succeeds, so the public fields are set once and are never
 * null afterwards.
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

public final class ItemMiniProgramBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivMiniProgramIcon;

  @NonNull
  public final TextView tvMiniProgramName;

  private ItemMiniProgramBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivMiniProgramIcon, @NonNull TextView tvMiniProgramName) {
    this.rootView = rootView;
    this.ivMiniProgramIcon = ivMiniProgramIcon;
    this.tvMiniProgramName = tvMiniProgramName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMiniProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMiniProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it, while false keeps inflate
    // returning the new root rather than the parent. Attaching is done separately below, so parent
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_mini_program, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMiniProgramBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // A failed lookup breaks out of this labelled block straight to the throw below, so no
    // half-filled binding is ever constructed.
    missingId: {
      id = R.id.iv_mini_program_icon;
      ImageView ivMiniProgramIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMiniProgramIcon == null) {
        break missingId;
      }

      id = R.id.tv_mini_program_name;
      TextView tvMiniProgramName = ViewBindings.findChildViewById(rootView, id);
      if (tvMiniProgramName == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type fails here
      // with ClassCastException.
      return new ItemMiniProgramBinding((FrameLayout) rootView, ivMiniProgramIcon,
          tvMiniProgramName);
    }
    // Turns the last ID tried into its resource name for the message. Because lookups run in a
    // fixed order, if both children were absent, only iv_mini_program_icon would be reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
