/*
 * Wraps the item_smb_server layout, a CardView row showing a server's name and host with three
 * image buttons for connect, delete and edit. Both inflate overloads build the row and delegate to
 * bind. bind resolves the five children in a fixed order and throws on the first absent id, so a
 * returned binding has every view set. The buttons are only exposed here; their click handling is
 * attached by whoever holds the binding.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/** @noinspection all*/
public final class ItemSmbServerBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageButton btnConnect;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageButton btnEdit;

  @NonNull
  public final TextView tvServerHost;

  @NonNull
  public final TextView tvServerName;

  /**
   * Three ImageButton and two TextView parameters share types, so the order here must match the
   * call in bind or views would land in the wrong fields without a compile error.
   */
  private ItemSmbServerBinding(@NonNull CardView rootView, @NonNull ImageButton btnConnect,
      @NonNull ImageButton btnDelete, @NonNull ImageButton btnEdit,
      @NonNull TextView tvServerHost, @NonNull TextView tvServerName) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.tvServerHost = tvServerHost;
    this.tvServerName = tvServerName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSmbServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSmbServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the parent only supplies layout parameters; attachToParent true with
    // a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_smb_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSmbServerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.btn_connect;
      // The first lookup; its id is reported when several views are missing.
      ImageButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_edit;
      ImageButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.tv_server_host;
      // A view of another class under this id throws ClassCastException on assignment instead of
      // breaking out.
      TextView tvServerHost = ViewBindings.findChildViewById(rootView, id);
      if (tvServerHost == null) {
        break missingId;
      }

      id = R.id.tv_server_name;
      TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; a root that is not a CardView throws
      // ClassCastException.
      return new ItemSmbServerBinding((CardView) rootView, btnConnect, btnDelete, btnEdit,
          tvServerHost, tvServerName);
    }
    // Names the failed id in the message. For example, a row lacking btn_edit passes the connect
    // and delete checks and reports btn_edit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
