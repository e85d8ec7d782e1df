/*
 * Gives typed access to the dialog_cast_manual layout, holding its root LinearLayout and one
 * EditText. An instance comes from inflate or bind, and bind throws if et_ip_address is not found
 * under the root.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class DialogCastManualBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only a reference; reading or checking the entered text is left to callers.
   */
  @NonNull
  public final EditText etIpAddress;

  private DialogCastManualBinding(@NonNull LinearLayout rootView, @NonNull EditText etIpAddress) {
    this.rootView = rootView;
    this.etIpAddress = etIpAddress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and leaves the root unattached.
   */
  @NonNull
  public static DialogCastManualBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCastManualBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_cast_manual, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCastManualBinding bind(@NonNull View rootView) {
    // Set before the lookup so the code after the labelled block can name what was missing; with a
    // single lookup, that can only be et_ip_address.
    int id;
    missingId: {
      id = R.id.et_ip_address;
      EditText etIpAddress = ViewBindings.findChildViewById(rootView, id);
      if (etIpAddress == null) {
        break missingId;
      }

      // rootView must be a LinearLayout or this cast throws ClassCastException.
      return new DialogCastManualBinding((LinearLayout) rootView, etIpAddress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
