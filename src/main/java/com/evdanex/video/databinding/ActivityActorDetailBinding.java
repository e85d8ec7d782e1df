/*
 * Inflates the actor detail layout and holds typed, non-null references to its views: a toolbar,
 * the actor picture, a column of actor text fields, a works list and two progress bars. Both
 * inflate overloads end in bind. bind looks up every required child by ID and only then calls the
 * private constructor, so no instance can exist with a missing view. Code that already has the
 * inflated view can call bind directly. Each instance holds only the views it was built with and
 * shares no state with others.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityActorDetailBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, whose LinearLayout return type narrows the View that
   * ViewBinding declares.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivActorPic;

  @NonNull
  public final LinearLayout layoutContent;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressLoadMore;

  @NonNull
  public final RecyclerView rvActorWorks;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvActorBirtharea;

  @NonNull
  public final TextView tvActorBirthday;

  @NonNull
  public final TextView tvActorBlood;

  @NonNull
  public final TextView tvActorContent;

  @NonNull
  public final TextView tvActorHeight;

  @NonNull
  public final TextView tvActorName;

  @NonNull
  public final TextView tvActorSex;

  /**
   * Called only from bind, after all lookups succeeded, so each final field receives a view that
   * is known to be present.
   */
  private ActivityActorDetailBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivActorPic,
      @NonNull LinearLayout layoutContent, @NonNull ProgressBar progressBar,
      @NonNull ProgressBar progressLoadMore, @NonNull RecyclerView rvActorWorks,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvActorBirtharea,
      @NonNull TextView tvActorBirthday, @NonNull TextView tvActorBlood,
      @NonNull TextView tvActorContent, @NonNull TextView tvActorHeight,
      @NonNull TextView tvActorName, @NonNull TextView tvActorSex) {
    this.rootView = rootView;
    this.ivActorPic = ivActorPic;
    this.layoutContent = layoutContent;
    this.progressBar = progressBar;
    this.progressLoadMore = progressLoadMore;
    this.rvActorWorks = rvActorWorks;
    this.toolbar = toolbar;
    this.tvActorBirtharea = tvActorBirtharea;
    this.tvActorBirthday = tvActorBirthday;
    this.tvActorBlood = tvActorBlood;
    this.tvActorContent = tvActorContent;
    this.tvActorHeight = tvActorHeight;
    this.tvActorName = tvActorName;
    this.tvActorSex = tvActorSex;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActorDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and stays detached, so
    // the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActorDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout parameters and
    // the call returns the inflated layout rather than the parent. Attaching is then done
    // separately below.
    View root = inflater.inflate(R.layout.activity_actor_detail, parent, false);
    // A true flag needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActorDetailBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first, so the first missing view can be named in the error.
    int id;
    // Any failed lookup breaks out of this labeled block, skipping the return and falling through
    // to the error path with id still holding the ID that failed.
    missingId: {
      id = R.id.iv_actor_pic;
      ImageView ivActorPic = ViewBindings.findChildViewById(rootView, id);
      if (ivActorPic == null) {
        break missingId;
      }

      id = R.id.layout_content;
      LinearLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_load_more;
      ProgressBar progressLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (progressLoadMore == null) {
        break missingId;
      }

      id = R.id.rv_actor_works;
      RecyclerView rvActorWorks = ViewBindings.findChildViewById(rootView, id);
      if (rvActorWorks == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_actor_birtharea;
      TextView tvActorBirtharea = ViewBindings.findChildViewById(rootView, id);
      if (tvActorBirtharea == null) {
        break missingId;
      }

      id = R.id.tv_actor_birthday;
      TextView tvActorBirthday = ViewBindings.findChildViewById(rootView, id);
      if (tvActorBirthday == null) {
        break missingId;
      }

      id = R.id.tv_actor_blood;
      TextView tvActorBlood = ViewBindings.findChildViewById(rootView, id);
      if (tvActorBlood == null) {
        break missingId;
      }

      id = R.id.tv_actor_content;
      TextView tvActorContent = ViewBindings.findChildViewById(rootView, id);
      if (tvActorContent == null) {
        break missingId;
      }

      id = R.id.tv_actor_height;
      TextView tvActorHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvActorHeight == null) {
        break missingId;
      }

      id = R.id.tv_actor_name;
      TextView tvActorName = ViewBindings.findChildViewById(rootView, id);
      if (tvActorName == null) {
        break missingId;
      }

      id = R.id.tv_actor_sex;
      TextView tvActorSex = ViewBindings.findChildViewById(rootView, id);
      if (tvActorSex == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned views. The cast requires the layout's root
      // to be a LinearLayout; any other root type throws ClassCastException here.
      return new ActivityActorDetailBinding((LinearLayout) rootView, ivActorPic, layoutContent,
          progressBar, progressLoadMore, rvActorWorks, toolbar, tvActorBirtharea, tvActorBirthday,
          tvActorBlood, tvActorContent, tvActorHeight, tvActorName, tvActorSex);
    }
    // Converts the numeric ID to its full resource name, in package:type/entry form, so the
    // message names the view instead of a number. If tv_actor_blood and tv_actor_name were both
    // absent, only tv_actor_blood would be reported, because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned on this path, so callers never receive a partly filled object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
