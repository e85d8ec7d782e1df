/*
 * Maps the popup_chart_dropdown layout, a ScrollView containing fifteen TextViews, onto public
 * final fields named after their IDs. inflate turns the layout resource into a view tree and
 * passes its root to bind. bind resolves all fifteen IDs in a fixed sequence, ten popup_chart_kw_
 * entries followed by five others, and builds the binding only when every one is present.
 * Otherwise it throws a NullPointerException naming the first absent ID. Unlike the other
 * bindings, the root is a ScrollView, so getRoot returns that type.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class PopupChartDropdownBinding implements ViewBinding {
  /**
   * A ScrollView rather than a LinearLayout. findChildViewById searches each child's subtree, so
   * the fifteen TextViews can sit at any depth inside it rather than only as direct children.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each of the fifteen fields is set once in the constructor and never reassigned, so a binding
   * always refers to the views of the tree it was bound to.
   */
  @NonNull
  public final TextView popupChartKwDianchang;

  @NonNull
  public final TextView popupChartKwDj;

  @NonNull
  public final TextView popupChartKwDouyin;

  @NonNull
  public final TextView popupChartKwErge;

  @NonNull
  public final TextView popupChartKwHot;

  @NonNull
  public final TextView popupChartKwJianshen;

  @NonNull
  public final TextView popupChartKwNew;

  @NonNull
  public final TextView popupChartKwRising;

  @NonNull
  public final TextView popupChartKwYingshi;

  @NonNull
  public final TextView popupChartKwYueyu;

  @NonNull
  public final TextView popupChartNeteaseAi;

  @NonNull
  public final TextView popupChartNeteaseBest;

  @NonNull
  public final TextView popupChartNeteaseHot;

  @NonNull
  public final TextView popupChartNeteaseNew;

  @NonNull
  public final TextView popupChartNeteaseRising;

  /**
   * Parameters follow the same order as the lookups in bind and the call that passes them.
   * Reordering one without the other would silently swap views, because all fifteen share the
   * TextView type and nothing catches the mismatch.
   */
  private PopupChartDropdownBinding(@NonNull ScrollView rootView,
      @NonNull TextView popupChartKwDianchang, @NonNull TextView popupChartKwDj,
      @NonNull TextView popupChartKwDouyin, @NonNull TextView popupChartKwErge,
      @NonNull TextView popupChartKwHot, @NonNull TextView popupChartKwJianshen,
      @NonNull TextView popupChartKwNew, @NonNull TextView popupChartKwRising,
      @NonNull TextView popupChartKwYingshi, @NonNull TextView popupChartKwYueyu,
      @NonNull TextView popupChartNeteaseAi, @NonNull TextView popupChartNeteaseBest,
      @NonNull TextView popupChartNeteaseHot, @NonNull TextView popupChartNeteaseNew,
      @NonNull TextView popupChartNeteaseRising) {
    this.rootView = rootView;
    this.popupChartKwDianchang = popupChartKwDianchang;
    this.popupChartKwDj = popupChartKwDj;
    this.popupChartKwDouyin = popupChartKwDouyin;
    this.popupChartKwErge = popupChartKwErge;
    this.popupChartKwHot = popupChartKwHot;
    this.popupChartKwJianshen = popupChartKwJianshen;
    this.popupChartKwNew = popupChartKwNew;
    this.popupChartKwRising = popupChartKwRising;
    this.popupChartKwYingshi = popupChartKwYingshi;
    this.popupChartKwYueyu = popupChartKwYueyu;
    this.popupChartNeteaseAi = popupChartNeteaseAi;
    this.popupChartNeteaseBest = popupChartNeteaseBest;
    this.popupChartNeteaseHot = popupChartNeteaseHot;
    this.popupChartNeteaseNew = popupChartNeteaseNew;
    this.popupChartNeteaseRising = popupChartNeteaseRising;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that bind received, typed as ScrollView so callers need no cast.
    return rootView;
  }

  @NonNull
  public static PopupChartDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attachment, so no container generates layout parameters for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupChartDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is fixed at false. Attaching, when requested, is done by addView, and
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.popup_chart_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupChartDropdownBinding bind(@NonNull View rootView) {
    // Looks up each required child view and stops at the first one that is missing.
    int id;
    // With fifteen sequential checks, a layout missing both popup_chart_kw_hot and
    // popup_chart_kw_new fails at the fifth lookup (hot) and reports only popup_chart_kw_hot.
    missingId: {
      id = R.id.popup_chart_kw_dianchang;
      TextView popupChartKwDianchang = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwDianchang == null) {
        break missingId;
      }

      id = R.id.popup_chart_kw_dj;
      TextView popupChartKwDj = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwDj == null) {
        break missingId;
      }

      id = R.id.popup_chart_kw_douyin;
      TextView popupChartKwDouyin = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwDouyin == null) {
        break missingId;
      }

      id = R.id.popup_chart_kw_erge;
      TextView popupChartKwErge = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwErge == null) {
        break missingId;
      }

      id = R.id.popup_chart_kw_hot;
      TextView popupChartKwHot = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwHot == null) {
        break missingId;
      }

      id = R.id.popup_chart_kw_jianshen;
      TextView popupChartKwJianshen = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwJianshen == null) {
        break missingId;
      }

      id = R.id.popup_chart_kw_new;
      TextView popupChartKwNew = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwNew == null) {
        break missingId;
      }

      id = R.id.popup_chart_kw_rising;
      TextView popupChartKwRising = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwRising == null) {
        break missingId;
      }

      id = R.id.popup_chart_kw_yingshi;
      TextView popupChartKwYingshi = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwYingshi == null) {
        break missingId;
      }

      id = R.id.popup_chart_kw_yueyu;
      TextView popupChartKwYueyu = ViewBindings.findChildViewById(rootView, id);
      if (popupChartKwYueyu == null) {
        break missingId;
      }

      // The last five lookups start here; they follow the ten popup_chart_kw_ lookups and are
      // checked the same way.
      id = R.id.popup_chart_netease_ai;
      TextView popupChartNeteaseAi = ViewBindings.findChildViewById(rootView, id);
      if (popupChartNeteaseAi == null) {
        break missingId;
      }

      id = R.id.popup_chart_netease_best;
      TextView popupChartNeteaseBest = ViewBindings.findChildViewById(rootView, id);
      if (popupChartNeteaseBest == null) {
        break missingId;
      }

      id = R.id.popup_chart_netease_hot;
      TextView popupChartNeteaseHot = ViewBindings.findChildViewById(rootView, id);
      if (popupChartNeteaseHot == null) {
        break missingId;
      }

      id = R.id.popup_chart_netease_new;
      TextView popupChartNeteaseNew = ViewBindings.findChildViewById(rootView, id);
      if (popupChartNeteaseNew == null) {
        break missingId;
      }

      id = R.id.popup_chart_netease_rising;
      TextView popupChartNeteaseRising = ViewBindings.findChildViewById(rootView, id);
      if (popupChartNeteaseRising == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups returned non-null. The ScrollView cast throws
      // ClassCastException if the layout's root is another type.
      return new PopupChartDropdownBinding((ScrollView) rootView, popupChartKwDianchang,
          popupChartKwDj, popupChartKwDouyin, popupChartKwErge, popupChartKwHot,
          popupChartKwJianshen, popupChartKwNew, popupChartKwRising, popupChartKwYingshi,
          popupChartKwYueyu, popupChartNeteaseAi, popupChartNeteaseBest, popupChartNeteaseHot,
          popupChartNeteaseNew, popupChartNeteaseRising);
    }
    // Only the break paths arrive here, each after assigning id, so the resource name always
    // belongs to the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
