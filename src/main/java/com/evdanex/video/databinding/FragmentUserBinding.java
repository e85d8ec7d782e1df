/*
 * Holds typed references to the views of the fragment_user layout, so callers reach each child
 * without their own id lookups. An instance comes either from inflate, which builds the layout and
 * passes its root to bind, or from calling bind directly on a root that already exists. bind looks
 * up thirteen required children by id in a fixed order and hands them to the private constructor
 * only if all are found. The first one not found stops the sequence and raises a
 * NullPointerException naming that id. Apart from these final view references the binding keeps no
 * state, and getRoot returns the LinearLayout under which every child was found.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/**
 * The constructor is private, so bind is the only way to get an instance. Every field is final and
 * set once, so a binding never switches to a different view tree.
 */
public final class FragmentUserBinding implements ViewBinding {
  /**
   * The root of the bound tree, kept private behind getRoot, which narrows the ViewBinding return
   * type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final View dividerLogs;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final LinearLayout layoutAbout;

  @NonNull
  public final LinearLayout layoutCacheManager;

  @NonNull
  public final LinearLayout layoutCheckUpdate;

  @NonNull
  public final LinearLayout layoutDownloadSettings;

  @NonNull
  public final LinearLayout layoutFavorite;

  @NonNull
  public final LinearLayout layoutHistory;

  @NonNull
  public final LinearLayout layoutLogs;

  @NonNull
  public final TextView tvCacheSize;

  @NonNull
  public final TextView tvUserName;

  private FragmentUserBinding(@NonNull LinearLayout rootView, @NonNull Button btnLogin,
      @NonNull Button btnRegister, @NonNull View dividerLogs, @NonNull ImageView ivAvatar,
      @NonNull LinearLayout layoutAbout, @NonNull LinearLayout layoutCacheManager,
      @NonNull LinearLayout layoutCheckUpdate, @NonNull LinearLayout layoutDownloadSettings,
      @NonNull LinearLayout layoutFavorite, @NonNull LinearLayout layoutHistory,
      @NonNull LinearLayout layoutLogs, @NonNull TextView tvCacheSize,
      @NonNull TextView tvUserName) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.dividerLogs = dividerLogs;
    this.ivAvatar = ivAvatar;
    this.layoutAbout = layoutAbout;
    this.layoutCacheManager = layoutCacheManager;
    this.layoutCheckUpdate = layoutCheckUpdate;
    this.layoutDownloadSettings = layoutDownloadSettings;
    this.layoutFavorite = layoutFavorite;
    this.layoutHistory = layoutHistory;
    this.layoutLogs = layoutLogs;
    this.tvCacheSize = tvCacheSize;
    this.tvUserName = tvUserName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attachment, so LayoutInflater gives the root no
   * layout params from a container.
   */
  @NonNull
  public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false, so LayoutInflater returns the layout's
   * own root rather than the parent, while a non-null parent still supplies the root's layout
   * params. The root is then added by hand when attachToParent is true, which requires a non-null
   * parent because addView is called on it.
   */
  @NonNull
  public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an existing view tree. rootView must be a LinearLayout, or the cast in the constructor
   * call throws ClassCastException after all lookups pass.
   */
  @NonNull
  public static FragmentUserBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so after a break it still holds the id that was not
    // found. The labeled block lets every failure share the single exception path at the end.
    int id;
    missingId: {
      id = R.id.btn_login;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_register;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.divider_logs;
      View dividerLogs = ViewBindings.findChildViewById(rootView, id);
      if (dividerLogs == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.layout_about;
      LinearLayout layoutAbout = ViewBindings.findChildViewById(rootView, id);
      if (layoutAbout == null) {
        break missingId;
      }

      id = R.id.layout_cache_manager;
      LinearLayout layoutCacheManager = ViewBindings.findChildViewById(rootView, id);
      if (layoutCacheManager == null) {
        break missingId;
      }

      id = R.id.layout_check_update;
      LinearLayout layoutCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (layoutCheckUpdate == null) {
        break missingId;
      }

      id = R.id.layout_download_settings;
      LinearLayout layoutDownloadSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutDownloadSettings == null) {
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

      id = R.id.layout_logs;
      LinearLayout layoutLogs = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogs == null) {
        break missingId;
      }

      id = R.id.tv_cache_size;
      TextView tvCacheSize = ViewBindings.findChildViewById(rootView, id);
      if (tvCacheSize == null) {
        break missingId;
      }

      id = R.id.tv_user_name;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned non-null views.
      return new FragmentUserBinding((LinearLayout) rootView, btnLogin, btnRegister, dividerLogs,
          ivAvatar, layoutAbout, layoutCacheManager, layoutCheckUpdate, layoutDownloadSettings,
          layoutFavorite, layoutHistory, layoutLogs, tvCacheSize, tvUserName);
    }
    // getResourceName turns the int id into its full name. For example, if btn_register is absent,
    // the message ends with a name of the form package:id/btn_register, pointing at the layout
    // entry to check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
