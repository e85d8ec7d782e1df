/*
 * Wraps the item_quality_spinner_dropdown layout, a FrameLayout holding one label. Unlike the
 * closed spinner item, the label sits inside a container, so bind must find it by id. The inflate
 * overloads create the tree and delegate to bind, which throws if the label is absent. A returned
 * binding therefore always has a usable tvQualityLabel.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/** @noinspection all*/
public final class ItemQualitySpinnerDropdownBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvQualityLabel;

  private ItemQualitySpinnerDropdownBinding(@NonNull FrameLayout rootView,
      @NonNull TextView tvQualityLabel) {
    this.rootView = rootView;
    this.tvQualityLabel = tvQualityLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQualitySpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQualitySpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attaching happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_quality_spinner_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQualitySpinnerDropdownBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.tv_quality_label;
      // Searches the root's subtree for the id; a view of another class under that id throws
      // ClassCastException here.
      TextView tvQualityLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvQualityLabel == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout.
      return new ItemQualitySpinnerDropdownBinding((FrameLayout) rootView, tvQualityLabel);
    }
    // Only one child is checked, so any failure here names tv_quality_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
