/*
 * Supplies typed references into the dialog_tv_progress layout: title, message, progress bar,
 * progress text, and a cancel button with its container. inflate creates the layout and hands the
 * root to bind. bind finds six children by id, uses the root itself as dialogContainer, and either
 * returns a full binding or throws for the first missing id, so no field is ever null.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class DialogTvProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final LinearLayout buttonContainer;

  /**
   * Same object as rootView, exposed under a second name alongside getRoot.
   */
  @NonNull
  public final LinearLayout dialogContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvProgressText;

  @NonNull
  public final TextView tvTitle;

  private DialogTvProgressBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull LinearLayout buttonContainer, @NonNull LinearLayout dialogContainer,
      @NonNull ProgressBar progressBar, @NonNull TextView tvMessage,
      @NonNull TextView tvProgressText, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.buttonContainer = buttonContainer;
    this.dialogContainer = dialogContainer;
    this.progressBar = progressBar;
    this.tvMessage = tvMessage;
    this.tvProgressText = tvProgressText;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTvProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTvProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and then added by hand; when attachToParent is true, parent
    // must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_tv_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTvProgressBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      // Lookups run in alphabetical order of id, and changing that order changes which id is
      // reported when several are absent.
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.button_container;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      // The root is cast instead of searched, which leaves id at button_container; a root that is
      // not a LinearLayout throws ClassCastException here, before progress_bar is looked up.
      LinearLayout dialogContainer = (LinearLayout) rootView;

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tv_progress_text;
      TextView tvProgressText = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast again for rootView; by this point that cast has already passed at
      // dialogContainer.
      return new DialogTvProgressBinding((LinearLayout) rootView, btnCancel, buttonContainer,
          dialogContainer, progressBar, tvMessage, tvProgressText, tvTitle);
    }
    // For example, if both progress_bar and tv_title are absent, the break happens at
    // progress_bar, so only that view is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
