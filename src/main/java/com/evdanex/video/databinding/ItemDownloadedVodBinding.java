/*
 * Gives typed access to one card in the list of downloaded videos. The card shows a cover, title,
 * episode count and download time, plus a selection overlay and a selected mark, under a CardView
 * root. inflate creates the card and passes it to bind. bind resolves all six ids and returns a
 * binding, or throws with the first id missing.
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

import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

public final class ItemDownloadedVodBinding implements ViewBinding {
  /**
   * The CardView root, returned by getRoot without widening, so callers need no cast.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivSelected;

  /**
   * Typed as plain View, so a view of any class carrying this id is accepted without a cast
   * failure.
   */
  @NonNull
  public final View selectionOverlay;

  @NonNull
  public final TextView tvDownloadTime;

  @NonNull
  public final TextView tvEpisodeCount;

  @NonNull
  public final TextView tvTitle;

  /**
   * Called only from bind after every view was found.
   */
  private ItemDownloadedVodBinding(@NonNull CardView rootView, @NonNull ImageView ivCover, @NonNull ImageView ivSelected, @NonNull View selectionOverlay, @NonNull TextView tvDownloadTime, @NonNull TextView tvEpisodeCount, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivCover = ivCover;
    this.ivSelected = ivSelected;
    this.selectionOverlay = selectionOverlay;
    this.tvDownloadTime = tvDownloadTime;
    this.tvEpisodeCount = tvEpisodeCount;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDownloadedVodBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's layout_ attributes are not applied at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDownloadedVodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params; attaching is a separate addView call that needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_downloaded_vod, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDownloadedVodBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Lookups go from iv_cover to tv_title in this order, and only the first absent id is
      // reported.
      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_selected;
      ImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
      if (ivSelected == null) {
        break missingId;
      }

      id = R.id.selection_overlay;
      // As a plain View lookup, this never fails on type, only on absence.
      View selectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selectionOverlay == null) {
        break missingId;
      }

      id = R.id.tv_download_time;
      TextView tvDownloadTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadTime == null) {
        break missingId;
      }

      id = R.id.tv_episode_count;
      TextView tvEpisodeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeCount == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to CardView only after all six lookups pass, so a root of another type
      // throws ClassCastException.
      return new ItemDownloadedVodBinding((CardView) rootView, ivCover, ivSelected, selectionOverlay, tvDownloadTime, tvEpisodeCount, tvTitle);
    }
    // Converts the int id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
