/*
 * Wraps the item_pan_result layout so callers reach its five text views through typed fields
 * instead of repeated id lookups. Both inflate overloads build the view tree and pass it to bind.
 * bind resolves every child by id and stops at the first one that is absent, so any instance it
 * returns has all fields set. The root must be a CardView, or the cast in bind throws
 * ClassCastException.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/** @noinspection all*/
public final class ItemPanResultBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView tvDiskType;

  @NonNull
  public final TextView tvPassword;

  @NonNull
  public final TextView tvSource;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUrl;

  /**
   * Private, so instances come only from bind, which has already checked every view; the fields
   * are references into that one inflated tree.
   */
  private ItemPanResultBinding(@NonNull CardView rootView, @NonNull TextView tvDiskType,
      @NonNull TextView tvPassword, @NonNull TextView tvSource, @NonNull TextView tvTitle,
      @NonNull TextView tvUrl) {
    this.rootView = rootView;
    this.tvDiskType = tvDiskType;
    this.tvPassword = tvPassword;
    this.tvSource = tvSource;
    this.tvTitle = tvTitle;
    this.tvUrl = tvUrl;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPanResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPanResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attach so the parent only supplies layout parameters; attaching is done
    // separately below, and a true flag with a null parent fails at addView with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_pan_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPanResultBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.tv_disk_type;
      TextView tvDiskType = ViewBindings.findChildViewById(rootView, id);
      if (tvDiskType == null) {
        break missingId;
      }

      id = R.id.tv_password;
      TextView tvPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvPassword == null) {
        break missingId;
      }

      id = R.id.tv_source;
      TextView tvSource = ViewBindings.findChildViewById(rootView, id);
      if (tvSource == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_url;
      TextView tvUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvUrl == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded, in the order disk type, password, source,
      // title, url.
      return new ItemPanResultBinding((CardView) rootView, tvDiskType, tvPassword, tvSource,
          tvTitle, tvUrl);
    }
    // Turns the id left by the failed lookup into its resource name. For example, if the password
    // view is absent, id still holds R.id.tv_password, so the message ends in the
    // package:id/tv_password form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
