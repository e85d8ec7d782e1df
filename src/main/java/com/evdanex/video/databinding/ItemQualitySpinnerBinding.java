/*
 * Wraps the item_quality_spinner layout, whose root is itself a TextView with no children to look
 * up. The inflate overloads create the view and pass it to bind, which only checks and casts the
 * root.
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

/** @noinspection all*/
public final class ItemQualitySpinnerBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemQualitySpinnerBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQualitySpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQualitySpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_quality_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQualitySpinnerBinding bind(@NonNull View rootView) {
    // Required here because no child lookup touches rootView; without it a null would pass the
    // cast and produce a binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    return new ItemQualitySpinnerBinding((TextView) rootView);
  }
}
