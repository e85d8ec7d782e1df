/*
 * Exposes the five text fields of the dialog_smb_server layout, for host, name, password, port and
 * username, as typed TextInputEditText fields. inflate builds the layout and passes its root to
 * bind. bind looks up each field beneath the root in alphabetical order of id and either returns a
 * binding that holds all five or throws, so a returned instance never has a null field.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogSmbServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etServerHost;

  @NonNull
  public final TextInputEditText etServerName;

  @NonNull
  public final TextInputEditText etServerPassword;

  @NonNull
  public final TextInputEditText etServerPort;

  @NonNull
  public final TextInputEditText etServerUsername;

  /**
   * The constructor is private, so bind is the only way in, and every instance has passed all five
   * lookups.
   */
  private DialogSmbServerBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etServerHost, @NonNull TextInputEditText etServerName,
      @NonNull TextInputEditText etServerPassword, @NonNull TextInputEditText etServerPort,
      @NonNull TextInputEditText etServerUsername) {
    this.rootView = rootView;
    this.etServerHost = etServerHost;
    this.etServerName = etServerName;
    this.etServerPassword = etServerPassword;
    this.etServerPort = etServerPort;
    this.etServerUsername = etServerUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSmbServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSmbServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent is required, because addView is called on it;
    // inflate(inflater) avoids this by passing null and false.
    View root = inflater.inflate(R.layout.dialog_smb_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSmbServerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.et_server_host;
      // Each lookup is checked at once and leaves the labelled block on null, so the later fields
      // are never searched.
      TextInputEditText etServerHost = ViewBindings.findChildViewById(rootView, id);
      if (etServerHost == null) {
        break missingId;
      }

      id = R.id.et_server_name;
      TextInputEditText etServerName = ViewBindings.findChildViewById(rootView, id);
      if (etServerName == null) {
        break missingId;
      }

      id = R.id.et_server_password;
      TextInputEditText etServerPassword = ViewBindings.findChildViewById(rootView, id);
      if (etServerPassword == null) {
        break missingId;
      }

      id = R.id.et_server_port;
      TextInputEditText etServerPort = ViewBindings.findChildViewById(rootView, id);
      if (etServerPort == null) {
        break missingId;
      }

      id = R.id.et_server_username;
      TextInputEditText etServerUsername = ViewBindings.findChildViewById(rootView, id);
      if (etServerUsername == null) {
        break missingId;
      }

      // The cast runs only after all five lookups succeed, so a root that is not a LinearLayout
      // fails with ClassCastException rather than the missing-view message.
      return new DialogSmbServerBinding((LinearLayout) rootView, etServerHost, etServerName,
          etServerPassword, etServerPort, etServerUsername);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
