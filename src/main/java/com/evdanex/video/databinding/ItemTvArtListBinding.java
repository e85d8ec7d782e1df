/*
 * Binds the item_tv_art_list layout: a LinearLayout root holding one ImageView and four TextViews,
 * each kept in a public final field. Both inflate overloads hand the inflated root to bind, which
 * either returns a fully populated binding or throws, so no instance ever has a null child field.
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

public final class ItemTvArtListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivArtPic;

  @NonNull
  public final TextView tvArtHits;

  @NonNull
  public final TextView tvArtSummary;

  @NonNull
  public final TextView tvArtTime;

  @NonNull
  public final TextView tvArtTitle;

  private ItemTvArtListBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivArtPic,
      @NonNull TextView tvArtHits, @NonNull TextView tvArtSummary, @NonNull TextView tvArtTime,
      @NonNull TextView tvArtTitle) {
    this.rootView = rootView;
    this.ivArtPic = ivArtPic;
    this.tvArtHits = tvArtHits;
    this.tvArtSummary = tvArtSummary;
    this.tvArtTime = tvArtTime;
    this.tvArtTitle = tvArtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTvArtListBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's XML layout attributes are not turned into LayoutParams until
    // a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTvArtListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the view is added by hand below, and only
    // after inflation has succeeded.
    View root = inflater.inflate(R.layout.item_tv_art_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTvArtListBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported by name.
    int id;
    missingId: {
      // The five lookups run in this order, and the first null breaks out with id still set to
      // that view's ID; for example, a missing tv_art_summary after two successes reports
      // tv_art_summary.
      id = R.id.iv_art_pic;
      ImageView ivArtPic = ViewBindings.findChildViewById(rootView, id);
      if (ivArtPic == null) {
        break missingId;
      }

      id = R.id.tv_art_hits;
      TextView tvArtHits = ViewBindings.findChildViewById(rootView, id);
      if (tvArtHits == null) {
        break missingId;
      }

      id = R.id.tv_art_summary;
      TextView tvArtSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvArtSummary == null) {
        break missingId;
      }

      id = R.id.tv_art_time;
      TextView tvArtTime = ViewBindings.findChildViewById(rootView, id);
      if (tvArtTime == null) {
        break missingId;
      }

      id = R.id.tv_art_title;
      TextView tvArtTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvArtTitle == null) {
        break missingId;
      }

      return new ItemTvArtListBinding((LinearLayout) rootView, ivArtPic, tvArtHits, tvArtSummary,
          tvArtTime, tvArtTitle);
    }
    // getResourceName converts the numeric ID into a readable package:type/entry string for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
