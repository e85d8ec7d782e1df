/*
 * Binds the three tappable rows of the dialog_pan_result_actions layout to typed LinearLayout
 * fields so callers skip repeated view lookups. A caller gets an instance from inflate, which
 * builds the layout and hands its root to bind, or calls bind directly on a view that already
 * holds the layout; bind resolves every child once, and the fields then stay fixed.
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

public final class DialogPanResultActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnCopyLink;

  @NonNull
  public final LinearLayout btnCopyPassword;

  @NonNull
  public final LinearLayout btnOpenBrowser;

  private DialogPanResultActionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnCopyLink, @NonNull LinearLayout btnCopyPassword,
      @NonNull LinearLayout btnOpenBrowser) {
    this.rootView = rootView;
    this.btnCopyLink = btnCopyLink;
    this.btnCopyPassword = btnCopyPassword;
    this.btnOpenBrowser = btnOpenBrowser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPanResultActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPanResultActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from the
    // parent while the add is done below; when attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_pan_result_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPanResultActionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_copy_link;
      // id is set before each lookup so that, on a break, it still names the view that was not
      // found.
      LinearLayout btnCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLink == null) {
        break missingId;
      }

      id = R.id.btn_copy_password;
      LinearLayout btnCopyPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyPassword == null) {
        break missingId;
      }

      id = R.id.btn_open_browser;
      LinearLayout btnOpenBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenBrowser == null) {
        break missingId;
      }

      return new DialogPanResultActionsBinding((LinearLayout) rootView, btnCopyLink,
          btnCopyPassword, btnOpenBrowser);
    }
    // For example, if btn_copy_password is absent, id still holds that id and the message ends
    // with its full resource name, the package followed by id/btn_copy_password.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
