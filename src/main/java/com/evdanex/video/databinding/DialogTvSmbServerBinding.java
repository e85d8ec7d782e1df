/*
 * Binds the five server fields of the dialog_tv_smb_server layout, for host, name, password, port
 * and username, as plain EditText. An instance comes from inflate, which creates the layout and
 * calls bind, or from bind on an existing root. bind resolves every field once, in order of id,
 * and returns only when all five exist.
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

public final class DialogTvSmbServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Any EditText subclass with this id is accepted; a view with this id that is not an EditText
   * throws ClassCastException at the assignment in bind.
   */
  @NonNull
  public final EditText etServerHost;

  @NonNull
  public final EditText etServerName;

  @NonNull
  public final EditText etServerPassword;

  @NonNull
  public final EditText etServerPort;

  @NonNull
  public final EditText etServerUsername;

  private DialogTvSmbServerBinding(@NonNull LinearLayout rootView, @NonNull EditText etServerHost,
      @NonNull EditText etServerName, @NonNull EditText etServerPassword,
      @NonNull EditText etServerPort, @NonNull EditText etServerUsername) {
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
  public static DialogTvSmbServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTvSmbServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params unless attachToParent is true, in which case it must
    // be non-null to receive addView.
    View root = inflater.inflate(R.layout.dialog_tv_smb_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTvSmbServerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.et_server_host;
      // On a null result, break skips the remaining lookups and the constructor, and id still
      // names this field.
      EditText etServerHost = ViewBindings.findChildViewById(rootView, id);
      if (etServerHost == null) {
        break missingId;
      }

      id = R.id.et_server_name;
      EditText etServerName = ViewBindings.findChildViewById(rootView, id);
      if (etServerName == null) {
        break missingId;
      }

      id = R.id.et_server_password;
      EditText etServerPassword = ViewBindings.findChildViewById(rootView, id);
      if (etServerPassword == null) {
        break missingId;
      }

      id = R.id.et_server_port;
      EditText etServerPort = ViewBindings.findChildViewById(rootView, id);
      if (etServerPort == null) {
        break missingId;
      }

      id = R.id.et_server_username;
      EditText etServerUsername = ViewBindings.findChildViewById(rootView, id);
      if (etServerUsername == null) {
        break missingId;
      }

      // The cast runs after all five lookups, so a root that is not a LinearLayout raises
      // ClassCastException, not the missing-view message.
      return new DialogTvSmbServerBinding((LinearLayout) rootView, etServerHost, etServerName,
          etServerPassword, etServerPort, etServerUsername);
    }
    // For example, if only et_server_port is absent, the first three lookups pass, id becomes
    // et_server_port, and the message carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
