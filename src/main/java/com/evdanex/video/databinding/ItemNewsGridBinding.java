/*
 * Inflates the item_news_grid layout and binds its CardView root with an ImageView and a TextView
 * found by ID. Both inflate overloads hand the root to bind. bind builds the binding only when
 * both children exist, so the public fields are assigned once and never null.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ItemNewsGridBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivNewsImage;

  @NonNull
  public final TextView tvNewsTitle;

  private ItemNewsGridBinding(@NonNull CardView rootView, @NonNull ImageView ivNewsImage,
      @NonNull TextView tvNewsTitle) {
    this.rootView = rootView;
    this.ivNewsImage = ivNewsImage;
    this.tvNewsTitle = tvNewsTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNewsGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewsGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; false keeps the inflated root as the value passed
    // to bind. Attaching happens through addView below, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_news_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNewsGridBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // A null lookup breaks out of this block, so the constructor is reached only when both
    // children were found.
    missingId: {
      id = R.id.iv_news_image;
      ImageView ivNewsImage = ViewBindings.findChildViewById(rootView, id);
      if (ivNewsImage == null) {
        break missingId;
      }

      id = R.id.tv_news_title;
      TextView tvNewsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNewsTitle == null) {
        break missingId;
      }

      // Needs the layout's root to be a CardView; otherwise the cast throws ClassCastException.
      return new ItemNewsGridBinding((CardView) rootView, ivNewsImage, tvNewsTitle);
    }
    // Uses the last ID tried, so with both children absent the message names iv_news_image, the
    // first lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
