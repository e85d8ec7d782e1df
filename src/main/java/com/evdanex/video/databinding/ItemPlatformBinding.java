/*
 * Wraps the item_platform layout, a LinearLayout root holding an icon and a name label, as a
 * binding with typed fields. The inflate overloads create the tree and delegate to bind. bind
 * looks up the icon first and then the name, and throws on the first id it cannot find, so a
 * returned binding never holds a null view. The single-argument inflate yields a detached row that
 * the caller must add to a parent itself.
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

/** @noinspection all*/
public final class ItemPlatformBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivPlatformIcon;

  @NonNull
  public final TextView tvPlatformName;

  private ItemPlatformBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivPlatformIcon,
      @NonNull TextView tvPlatformName) {
    this.rootView = rootView;
    this.ivPlatformIcon = ivPlatformIcon;
    this.tvPlatformName = tvPlatformName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlatformBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlatformBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here; passing true with a null parent throws
    // at addView instead of returning a binding.
    View root = inflater.inflate(R.layout.item_platform, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlatformBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.iv_platform_icon;
      // The generic lookup takes its type from the variable, so a view of another class under this
      // id fails with ClassCastException, not null.
      ImageView ivPlatformIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlatformIcon == null) {
        break missingId;
      }

      id = R.id.tv_platform_name;
      TextView tvPlatformName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlatformName == null) {
        break missingId;
      }

      // The root is cast, not looked up, so it must itself be a LinearLayout in the layout file.
      return new ItemPlatformBinding((LinearLayout) rootView, ivPlatformIcon, tvPlatformName);
    }
    // If both children are missing, only the icon id is reported, because its lookup runs first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
