/*
 * Binds fragment_tv_home, whose root is a NestedScrollView, and exposes two LinearLayout
 * containers and three RecyclerViews for the hot, news and recommend ids. Both inflate overloads
 * create the tree and hand it to bind. bind checks the five children in order and builds the
 * binding only when all are present; otherwise it throws with the first missing id.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class FragmentTvHomeBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout categoryContainer;

  @NonNull
  public final LinearLayout newsContainer;

  @NonNull
  public final RecyclerView rvHot;

  @NonNull
  public final RecyclerView rvNews;

  @NonNull
  public final RecyclerView rvRecommend;

  private FragmentTvHomeBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout categoryContainer, @NonNull LinearLayout newsContainer,
      @NonNull RecyclerView rvHot, @NonNull RecyclerView rvNews, @NonNull RecyclerView rvRecommend) {
    this.rootView = rootView;
    this.categoryContainer = categoryContainer;
    this.newsContainer = newsContainer;
    this.rvHot = rvHot;
    this.rvNews = rvNews;
    this.rvRecommend = rvRecommend;
  }

  /**
   * Returns the same instance bind received, already cast to NestedScrollView.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while keeping attach false lets the inflater create the root's layout
    // params from the parent without the view being added twice when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_tv_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.category_container;
      LinearLayout categoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (categoryContainer == null) {
        break missingId;
      }

      id = R.id.news_container;
      LinearLayout newsContainer = ViewBindings.findChildViewById(rootView, id);
      if (newsContainer == null) {
        break missingId;
      }

      // Once both containers are found, the three RecyclerViews follow. For example, a missing
      // rv_news leaves id equal to R.id.rv_news at the break, and rv_recommend is never looked up.
      id = R.id.rv_hot;
      RecyclerView rvHot = ViewBindings.findChildViewById(rootView, id);
      if (rvHot == null) {
        break missingId;
      }

      id = R.id.rv_news;
      RecyclerView rvNews = ViewBindings.findChildViewById(rootView, id);
      if (rvNews == null) {
        break missingId;
      }

      id = R.id.rv_recommend;
      RecyclerView rvRecommend = ViewBindings.findChildViewById(rootView, id);
      if (rvRecommend == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView makes this cast throw ClassCastException, even after
      // all five lookups have succeeded.
      return new FragmentTvHomeBinding((NestedScrollView) rootView, categoryContainer, newsContainer,
          rvHot, rvNews, rvRecommend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
