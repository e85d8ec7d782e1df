/*
 * Gives typed access to the dialog_cast_devices layout, holding its root LinearLayout, a
 * RecyclerView and a LinearLayout field named tvEmpty; an instance comes from inflate or bind.
 * bind checks rv_devices and then tv_empty and throws on the first that is absent, so a returned
 * binding has both fields set.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class DialogCastDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvDevices;

  @NonNull
  public final LinearLayout tvEmpty;

  /**
   * Private; bind is the only caller and passes views it has already found.
   */
  private DialogCastDevicesBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvDevices,
      @NonNull LinearLayout tvEmpty) {
    this.rootView = rootView;
    this.rvDevices = rvDevices;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCastDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCastDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the layout itself; attachToParent decides whether addView
    // follows, and that path needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_cast_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCastDevicesBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in "id".
    int id;
    missingId: {
      // rv_devices is checked before tv_empty, so if both are absent, only rv_devices appears in
      // the message.
      id = R.id.rv_devices;
      RecyclerView rvDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvDevices == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      LinearLayout tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Casting rootView throws ClassCastException when the tree's root is not a LinearLayout.
      return new DialogCastDevicesBinding((LinearLayout) rootView, rvDevices, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
