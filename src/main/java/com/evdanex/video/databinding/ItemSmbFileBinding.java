/*
 * Wraps the item_smb_file layout, a CardView row with a file icon, a file name and an info line.
 * inflate creates the row and hands it to bind. bind looks up the icon, info and name in that
 * order and throws on the first id that cannot be found. The binding only holds references to
 * views inside that one inflated tree, so it is valid as long as the row it was bound to.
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

/** @noinspection all*/
public final class ItemSmbFileBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivFileIcon;

  @NonNull
  public final TextView tvFileInfo;

  @NonNull
  public final TextView tvFileName;

  /**
   * Private, so every instance passes through the checks in bind; the two TextView parameters must
   * stay in this order to match bind's call.
   */
  private ItemSmbFileBinding(@NonNull CardView rootView, @NonNull ImageView ivFileIcon,
      @NonNull TextView tvFileInfo, @NonNull TextView tvFileName) {
    this.rootView = rootView;
    this.ivFileIcon = ivFileIcon;
    this.tvFileInfo = tvFileInfo;
    this.tvFileName = tvFileName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSmbFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSmbFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the parent only lends layout parameters; attaching is done below, and fails
    // if attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.item_smb_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSmbFileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.iv_file_icon;
      // The lookup is generic, so a non-ImageView under iv_file_icon throws ClassCastException
      // rather than reaching the missing-view path.
      ImageView ivFileIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFileIcon == null) {
        break missingId;
      }

      id = R.id.tv_file_info;
      TextView tvFileInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvFileInfo == null) {
        break missingId;
      }

      id = R.id.tv_file_name;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      // The root cast requires the layout root to be a CardView.
      return new ItemSmbFileBinding((CardView) rootView, ivFileIcon, tvFileInfo, tvFileName);
    }
    // Reports the first id whose lookup failed; a row missing both text views names tv_file_info,
    // which is checked before tv_file_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
