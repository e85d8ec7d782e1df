/*
 * Looks up five TextViews under a LinearLayout root and keeps them as public final fields, so
 * callers avoid repeated findViewById calls. Both inflate overloads end in bind, so every instance
 * is built the same way, and bind fails with one exception if any view is missing.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ItemSubCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSubDown;

  @NonNull
  public final TextView btnSubReport;

  @NonNull
  public final TextView btnSubUp;

  @NonNull
  public final TextView tvSubContent;

  @NonNull
  public final TextView tvSubUsername;

  private ItemSubCommentBinding(@NonNull LinearLayout rootView, @NonNull TextView btnSubDown,
      @NonNull TextView btnSubReport, @NonNull TextView btnSubUp, @NonNull TextView tvSubContent,
      @NonNull TextView tvSubUsername) {
    this.rootView = rootView;
    this.btnSubDown = btnSubDown;
    this.btnSubReport = btnSubReport;
    this.btnSubUp = btnSubUp;
    this.tvSubContent = tvSubContent;
    this.tvSubUsername = tvSubUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubCommentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout attributes are not turned into LayoutParams, so
    // whatever later adds the view must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false builds layout params suited to the parent's type but leaves
    // adding the view to the check below.
    View root = inflater.inflate(R.layout.item_sub_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubCommentBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in field order; if btn_sub_down is found but btn_sub_report is not, id still
      // holds R.id.btn_sub_report when the break fires, so that ID is the one named.
      id = R.id.btn_sub_down;
      TextView btnSubDown = ViewBindings.findChildViewById(rootView, id);
      if (btnSubDown == null) {
        break missingId;
      }

      id = R.id.btn_sub_report;
      TextView btnSubReport = ViewBindings.findChildViewById(rootView, id);
      if (btnSubReport == null) {
        break missingId;
      }

      id = R.id.btn_sub_up;
      TextView btnSubUp = ViewBindings.findChildViewById(rootView, id);
      if (btnSubUp == null) {
        break missingId;
      }

      id = R.id.tv_sub_content;
      TextView tvSubContent = ViewBindings.findChildViewById(rootView, id);
      if (tvSubContent == null) {
        break missingId;
      }

      id = R.id.tv_sub_username;
      TextView tvSubUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvSubUsername == null) {
        break missingId;
      }

      // All five lookups returned non-null by this point; the root cast throws ClassCastException
      // if the layout's root is not a LinearLayout.
      return new ItemSubCommentBinding((LinearLayout) rootView, btnSubDown, btnSubReport, btnSubUp,
          tvSubContent, tvSubUsername);
    }
    // Reached only through a break; getResourceName turns the int ID into its package:type/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
