/*
 * Exposes the close button and fragment container of the activity_pan_search layout as non-null
 * final fields. inflate builds the layout, optionally adds it to a parent and passes the root to
 * bind. bind looks up both ids in order and throws at the first one that is absent; the root must
 * be a LinearLayout.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * {@link ViewBinding} for {@code R.layout.activity_pan_search}.
 */
public final class ActivityPanSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  /**
   * Private; instances come only from bind, after both lookups succeed.
   */
  private ActivityPanSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnClose,
      @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPanSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPanSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root, with the parent supplying
    // only layout parameters. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_pan_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPanSearchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // id is set before each search, so if btn_close is missing, the break leaves R.id.btn_close
    // and fragment_container is never looked up.
    missingId: {
      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The LinearLayout cast runs after both lookups, so a root of another type throws
      // ClassCastException here.
      return new ActivityPanSearchBinding((LinearLayout) rootView, btnClose, fragmentContainer);
    }
    // Turns the failed id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
