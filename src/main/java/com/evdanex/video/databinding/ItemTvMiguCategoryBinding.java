/*
 * Binds the item_tv_migu_category layout, whose root is itself the TextView, so getRoot and
 * tvCategoryName return the same object.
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

public final class ItemTvMiguCategoryBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvCategoryName;

  private ItemTvMiguCategoryBinding(@NonNull TextView rootView,
      @NonNull TextView tvCategoryName) {
    this.rootView = rootView;
    this.tvCategoryName = tvCategoryName;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTvMiguCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTvMiguCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching applies its layout params; attachToParent true
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_tv_migu_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTvMiguCategoryBinding bind(@NonNull View rootView) {
    // No child lookup happens, so this null check and the cast below are the only failure points:
    // NullPointerException for null and ClassCastException for a root that is not a TextView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView tvCategoryName = (TextView) rootView;

    return new ItemTvMiguCategoryBinding((TextView) rootView, tvCategoryName);
  }
}
