/*
 * Gives typed access to the views of the activity_tv_favorite layout, whose root is a
 * LinearLayout. Inflating routes through bind, which finds the four required children in order and
 * builds the binding, or throws an exception naming the first id it could not find.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * Only references are held; the list, the buttons and the empty view are left as inflated, so
 * showing or hiding emptyView against the list is up to the caller.
 */
public final class ActivityTvFavoriteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final RecyclerView rvFavorites;

  private ActivityTvFavoriteBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnClear, @NonNull LinearLayout emptyView,
      @NonNull RecyclerView rvFavorites) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.emptyView = emptyView;
    this.rvFavorites = rvFavorites;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvFavoriteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvFavoriteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the view joins parent only through the explicit addView
    // below.
    View root = inflater.inflate(R.layout.activity_tv_favorite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvFavoriteBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_clear;
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.rv_favorites;
      RecyclerView rvFavorites = ViewBindings.findChildViewById(rootView, id);
      if (rvFavorites == null) {
        break missingId;
      }

      // The cast requires the given root to be a LinearLayout; a view of any other type fails here
      // even after every child was found.
      return new ActivityTvFavoriteBinding((LinearLayout) rootView, btnBack, btnClear, emptyView,
          rvFavorites);
    }
    // id still holds the value set just before the failing lookup, so the message names that view;
    // for example, it names R.id.empty_view if btn_back and btn_clear were found but empty_view
    // was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
