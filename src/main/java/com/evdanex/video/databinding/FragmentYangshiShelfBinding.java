/*
 * Binds the fragment_yangshi_shelf layout: inflate creates the tree and passes its root to bind,
 * which finds two children by ID, layout_empty and rv_shelf, and keeps them with the root in final
 * fields. A missing child stops the binding with a NullPointerException that names its ID.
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

public final class FragmentYangshiShelfBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final RecyclerView rvShelf;

  private FragmentYangshiShelfBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutEmpty, @NonNull RecyclerView rvShelf) {
    this.rootView = rootView;
    this.layoutEmpty = layoutEmpty;
    this.rvShelf = rvShelf;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentYangshiShelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentYangshiShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; the root is attached separately and only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_yangshi_shelf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentYangshiShelfBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // layout_empty is looked up first, so when both children are absent the error reports
      // layout_empty.
      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.rv_shelf;
      RecyclerView rvShelf = ViewBindings.findChildViewById(rootView, id);
      if (rvShelf == null) {
        break missingId;
      }

      // The cast requires the root itself to be a LinearLayout; the two children are found among
      // its descendants, not compared with the root.
      return new FragmentYangshiShelfBinding((LinearLayout) rootView, layoutEmpty, rvShelf);
    }
    // The id left over from the failed lookup is turned into its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
