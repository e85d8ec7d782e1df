/*
 * Binds fragment_tv_user: a ScrollView root with five LinearLayout rows (about, auto clean, clear
 * cache, favorite, history) and two TextViews for auto-clean status and the clear-cache title.
 * Both inflate overloads create the layout and pass it to bind. bind checks seven children in a
 * fixed order and throws naming the first missing one; only when all are found does the private
 * constructor run. The fields are public and final, so callers read the views straight from the
 * binding.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class FragmentTvUserBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot, which narrows the type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout layoutAbout;

  @NonNull
  public final LinearLayout layoutAutoClean;

  @NonNull
  public final LinearLayout layoutClearCache;

  @NonNull
  public final LinearLayout layoutFavorite;

  @NonNull
  public final LinearLayout layoutHistory;

  @NonNull
  public final TextView tvAutoCleanStatus;

  @NonNull
  public final TextView tvClearCacheTitle;

  private FragmentTvUserBinding(@NonNull ScrollView rootView, @NonNull LinearLayout layoutAbout,
      @NonNull LinearLayout layoutAutoClean, @NonNull LinearLayout layoutClearCache,
      @NonNull LinearLayout layoutFavorite, @NonNull LinearLayout layoutHistory,
      @NonNull TextView tvAutoCleanStatus, @NonNull TextView tvClearCacheTitle) {
    this.rootView = rootView;
    this.layoutAbout = layoutAbout;
    this.layoutAutoClean = layoutAutoClean;
    this.layoutClearCache = layoutClearCache;
    this.layoutFavorite = layoutFavorite;
    this.layoutHistory = layoutHistory;
    this.tvAutoCleanStatus = tvAutoCleanStatus;
    this.tvClearCacheTitle = tvClearCacheTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is created detached, with no layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params. Attaching is left to addView below when
    // attachToParent is true, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_tv_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvUserBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.layout_about;
      LinearLayout layoutAbout = ViewBindings.findChildViewById(rootView, id);
      if (layoutAbout == null) {
        break missingId;
      }

      id = R.id.layout_auto_clean;
      LinearLayout layoutAutoClean = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutoClean == null) {
        break missingId;
      }

      id = R.id.layout_clear_cache;
      LinearLayout layoutClearCache = ViewBindings.findChildViewById(rootView, id);
      if (layoutClearCache == null) {
        break missingId;
      }

      id = R.id.layout_favorite;
      LinearLayout layoutFavorite = ViewBindings.findChildViewById(rootView, id);
      if (layoutFavorite == null) {
        break missingId;
      }

      id = R.id.layout_history;
      LinearLayout layoutHistory = ViewBindings.findChildViewById(rootView, id);
      if (layoutHistory == null) {
        break missingId;
      }

      // The two TextViews are checked after the five LinearLayouts. If tv_auto_clean_status is
      // absent, id keeps its value and tv_clear_cache_title is skipped.
      id = R.id.tv_auto_clean_status;
      TextView tvAutoCleanStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoCleanStatus == null) {
        break missingId;
      }

      id = R.id.tv_clear_cache_title;
      TextView tvClearCacheTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvClearCacheTitle == null) {
        break missingId;
      }

      // The root cast to ScrollView throws ClassCastException for any other root type, even after
      // all seven lookups succeeded.
      return new FragmentTvUserBinding((ScrollView) rootView, layoutAbout, layoutAutoClean,
          layoutClearCache, layoutFavorite, layoutHistory, tvAutoCleanStatus, tvClearCacheTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views surface as NullPointerException with the resource name; for example, a layout
    // without layout_history fails here before any field can be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
