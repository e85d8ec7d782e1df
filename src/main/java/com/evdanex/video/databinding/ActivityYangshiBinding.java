/*
 * Gives typed access to the activity_yangshi layout: its root LinearLayout and eight descendant
 * views are held in final fields, so callers need no id lookups of their own. inflate builds the
 * view tree from the layout and passes it to bind, and bind can also be called directly on a tree
 * that already exists. bind resolves every required id in a fixed order. It either returns a
 * binding with all fields set or throws before any instance is created, so no field of a returned
 * binding is null.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ActivityYangshiBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the same view object that was handed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton btnCloseTitle;

  @NonNull
  public final TextView btnTabBookstore;

  @NonNull
  public final TextView btnTabSearch;

  @NonNull
  public final TextView btnTabShelf;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final FrameLayout titleBar;

  @NonNull
  public final FragmentContainerView yangshiContainer;

  /**
   * Private, so instances come only from bind, which has found every argument before calling it.
   */
  private ActivityYangshiBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull ImageButton btnCloseTitle, @NonNull TextView btnTabBookstore,
      @NonNull TextView btnTabSearch, @NonNull TextView btnTabShelf, @NonNull ImageView ivLogo,
      @NonNull FrameLayout titleBar, @NonNull FragmentContainerView yangshiContainer) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnCloseTitle = btnCloseTitle;
    this.btnTabBookstore = btnTabBookstore;
    this.btnTabSearch = btnTabSearch;
    this.btnTabShelf = btnTabShelf;
    this.ivLogo = ivLogo;
    this.titleBar = titleBar;
    this.yangshiContainer = yangshiContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root is not attached and gets no layout params from a container;
   * the caller decides where getRoot goes.
   */
  @NonNull
  public static ActivityYangshiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityYangshiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: a non-null parent still supplies layout params, and
    // attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_yangshi, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    // bind runs after the add, so if a required view is missing, the exception is thrown with root
    // already in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityYangshiBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in "id".
    int id;
    missingId: {
      // Lookups run in this order and stop at the first gap: a tree lacking both btn_tab_search
      // and iv_logo is reported as missing btn_tab_search.
      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_close_title;
      ImageButton btnCloseTitle = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseTitle == null) {
        break missingId;
      }

      id = R.id.btn_tab_bookstore;
      TextView btnTabBookstore = ViewBindings.findChildViewById(rootView, id);
      if (btnTabBookstore == null) {
        break missingId;
      }

      id = R.id.btn_tab_search;
      TextView btnTabSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnTabSearch == null) {
        break missingId;
      }

      id = R.id.btn_tab_shelf;
      TextView btnTabShelf = ViewBindings.findChildViewById(rootView, id);
      if (btnTabShelf == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.title_bar;
      FrameLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.yangshi_container;
      FragmentContainerView yangshiContainer = ViewBindings.findChildViewById(rootView, id);
      if (yangshiContainer == null) {
        break missingId;
      }

      // rootView must be a LinearLayout; any other class makes this cast throw ClassCastException
      // even though every child was found.
      return new ActivityYangshiBinding((LinearLayout) rootView, bottomBar, btnCloseTitle,
          btnTabBookstore, btnTabSearch, btnTabShelf, ivLogo, titleBar, yangshiContainer);
    }
    // getResourceName gives the id's full package:type/entry name, so the message names the view
    // rather than printing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
