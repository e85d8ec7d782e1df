/*
 * Gives typed access to the home screen's views. inflate builds the tree and passes it to bind,
 * which resolves nine child views by id: the Banner, the refresh holder, the category, content,
 * news and error containers, and three RecyclerViews. bind returns a binding only if all nine
 * exist; otherwise it throws with the first missing id. The fields are final, so one binding
 * always refers to the same view instances.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.youth.banner.Banner;

import com.evdanex.video.R;

/**
 * Binds fragment_home, whose root must be a FrameLayout: the pull-to-refresh holder, the banner, the category chips, three lists and the error layout.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The FrameLayout root, returned unchanged by getRoot so callers need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Banner banner;

  @NonNull
  public final LinearLayout categoryContainer;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final LinearLayout newsContainer;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final RecyclerView rvHot;

  @NonNull
  public final RecyclerView rvNews;

  @NonNull
  public final RecyclerView rvRecommend;

  /**
   * Reached only from bind once all nine views are non-null.
   */
  private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull Banner banner, @NonNull LinearLayout categoryContainer, @NonNull LinearLayout contentContainer, @NonNull LinearLayout errorLayout, @NonNull LinearLayout newsContainer, @NonNull SwipeRefreshLayout refreshLayout, @NonNull RecyclerView rvHot, @NonNull RecyclerView rvNews, @NonNull RecyclerView rvRecommend) {
    this.rootView = rootView;
    this.banner = banner;
    this.categoryContainer = categoryContainer;
    this.contentContainer = contentContainer;
    this.errorLayout = errorLayout;
    this.newsContainer = newsContainer;
    this.refreshLayout = refreshLayout;
    this.rvHot = rvHot;
    this.rvNews = rvNews;
    this.rvRecommend = rvRecommend;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the layout_ attributes on the XML root are not applied at inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so it can supply layout params, while attachment is left to addView
    // below. That call needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // findChildViewById is generic, so a view carrying this id but of another class fails with
      // ClassCastException at this assignment, not with the missing-view message.
      id = R.id.banner;
      Banner banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.category_container;
      LinearLayout categoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (categoryContainer == null) {
        break missingId;
      }

      id = R.id.content_container;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.error_layout;
      LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.news_container;
      LinearLayout newsContainer = ViewBindings.findChildViewById(rootView, id);
      if (newsContainer == null) {
        break missingId;
      }

      // The search covers the whole tree under the root, so the SwipeRefreshLayout may sit at any
      // depth, not only directly under the FrameLayout.
      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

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

      // The root is cast only after every lookup passes, so a non-FrameLayout root throws
      // ClassCastException.
      return new FragmentHomeBinding((FrameLayout) rootView, banner, categoryContainer, contentContainer, errorLayout, newsContainer, refreshLayout, rvHot, rvNews, rvRecommend);
    }
    // The numeric id is turned into its resource name so the exception message says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
