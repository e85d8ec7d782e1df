/*
 * Holds typed references to the views of the activity_cache_stats layout, so an activity reads
 * them as fields instead of searching by id. inflate() builds the layout and hands its root to
 * bind(), which looks up each of the nineteen child ids under that root. Either every lookup
 * succeeds and all fields are set, or bind throws and no binding exists, so a caller never sees a
 * null field. The root itself must be a LinearLayout, because bind casts it.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

public final class ActivityCacheStatsBinding implements ViewBinding {
  /**
   * Root of the layout, typed as LinearLayout by the cast in bind; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each field name matches its layout id, which here is already camelCase, so btnClearAllCache
   * comes from R.id.btnClearAllCache.
   */
  @NonNull
  public final MaterialButton btnClearAllCache;

  @NonNull
  public final MaterialButton btnClearApkUpdateCache;

  @NonNull
  public final MaterialButton btnClearExpiredCache;

  @NonNull
  public final MaterialButton btnClearImageCache;

  @NonNull
  public final MaterialButton btnClearShortVideoCache;

  @NonNull
  public final MaterialButton btnRefresh;

  /**
   * An EditText, so its content is read and written as text; this binding does no parsing of it.
   */
  @NonNull
  public final EditText etCleanHours;

  @NonNull
  public final LinearLayout layoutCleanHours;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Typed as the AppCompat SwitchCompat, so the layout element must be that class or a subclass;
   * otherwise the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final SwitchCompat switchAutoClean;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvApkUpdateCacheSize;

  @NonNull
  public final TextView tvCacheEntries;

  @NonNull
  public final TextView tvExpiredCount;

  @NonNull
  public final TextView tvImageCacheSize;

  @NonNull
  public final TextView tvShortVideoCacheSize;

  @NonNull
  public final TextView tvTotalCacheSize;

  @NonNull
  public final TextView tvTotalFiles;

  @NonNull
  public final TextView tvVideoCount;

  /**
   * Private, so instances come only from bind, after all twenty views are found.
   */
  private ActivityCacheStatsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnClearAllCache, @NonNull MaterialButton btnClearApkUpdateCache, @NonNull MaterialButton btnClearExpiredCache, @NonNull MaterialButton btnClearImageCache, @NonNull MaterialButton btnClearShortVideoCache, @NonNull MaterialButton btnRefresh, @NonNull EditText etCleanHours, @NonNull LinearLayout layoutCleanHours, @NonNull ProgressBar progressBar, @NonNull SwitchCompat switchAutoClean, @NonNull MaterialToolbar toolbar, @NonNull TextView tvApkUpdateCacheSize, @NonNull TextView tvCacheEntries, @NonNull TextView tvExpiredCount, @NonNull TextView tvImageCacheSize, @NonNull TextView tvShortVideoCacheSize, @NonNull TextView tvTotalCacheSize, @NonNull TextView tvTotalFiles, @NonNull TextView tvVideoCount) {
    this.rootView = rootView;
    this.btnClearAllCache = btnClearAllCache;
    this.btnClearApkUpdateCache = btnClearApkUpdateCache;
    this.btnClearExpiredCache = btnClearExpiredCache;
    this.btnClearImageCache = btnClearImageCache;
    this.btnClearShortVideoCache = btnClearShortVideoCache;
    this.btnRefresh = btnRefresh;
    this.etCleanHours = etCleanHours;
    this.layoutCleanHours = layoutCleanHours;
    this.progressBar = progressBar;
    this.switchAutoClean = switchAutoClean;
    this.toolbar = toolbar;
    this.tvApkUpdateCacheSize = tvApkUpdateCacheSize;
    this.tvCacheEntries = tvCacheEntries;
    this.tvExpiredCount = tvExpiredCount;
    this.tvImageCacheSize = tvImageCacheSize;
    this.tvShortVideoCacheSize = tvShortVideoCacheSize;
    this.tvTotalCacheSize = tvTotalCacheSize;
    this.tvTotalFiles = tvTotalFiles;
    this.tvVideoCount = tvVideoCount;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCacheStatsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout_width and similar attributes on the root are not turned
    // into LayoutParams until the view is attached elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCacheStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and then adds the root by hand, so bind receives the layout root
    // rather than the parent that an attaching inflate would return; the parent still supplies
    // LayoutParams.
    View root = inflater.inflate(R.layout.activity_cache_stats, parent, false);
    // attachToParent true needs a non-null parent, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a view already inflated from activity_cache_stats, such as one set with setContentView,
   * and fails if any listed id is absent below it.
   */
  @NonNull
  public static ActivityCacheStatsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is assigned before each search, so when a lookup breaks out of the block it still holds
      // the id that was not found; a search covers the root's descendants, not the root itself.
      id = R.id.btnClearAllCache;
      MaterialButton btnClearAllCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAllCache == null) {
        break missingId;
      }

      id = R.id.btnClearApkUpdateCache;
      MaterialButton btnClearApkUpdateCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearApkUpdateCache == null) {
        break missingId;
      }

      id = R.id.btnClearExpiredCache;
      MaterialButton btnClearExpiredCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearExpiredCache == null) {
        break missingId;
      }

      id = R.id.btnClearImageCache;
      MaterialButton btnClearImageCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearImageCache == null) {
        break missingId;
      }

      id = R.id.btnClearShortVideoCache;
      MaterialButton btnClearShortVideoCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearShortVideoCache == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      // Lookups run in field order, so if several ids are absent, the one reported is the first in
      // this sequence.
      id = R.id.etCleanHours;
      EditText etCleanHours = ViewBindings.findChildViewById(rootView, id);
      if (etCleanHours == null) {
        break missingId;
      }

      id = R.id.layoutCleanHours;
      LinearLayout layoutCleanHours = ViewBindings.findChildViewById(rootView, id);
      if (layoutCleanHours == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.switchAutoClean;
      SwitchCompat switchAutoClean = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoClean == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvApkUpdateCacheSize;
      TextView tvApkUpdateCacheSize = ViewBindings.findChildViewById(rootView, id);
      if (tvApkUpdateCacheSize == null) {
        break missingId;
      }

      id = R.id.tvCacheEntries;
      TextView tvCacheEntries = ViewBindings.findChildViewById(rootView, id);
      if (tvCacheEntries == null) {
        break missingId;
      }

      id = R.id.tvExpiredCount;
      TextView tvExpiredCount = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiredCount == null) {
        break missingId;
      }

      id = R.id.tvImageCacheSize;
      TextView tvImageCacheSize = ViewBindings.findChildViewById(rootView, id);
      if (tvImageCacheSize == null) {
        break missingId;
      }

      id = R.id.tvShortVideoCacheSize;
      TextView tvShortVideoCacheSize = ViewBindings.findChildViewById(rootView, id);
      if (tvShortVideoCacheSize == null) {
        break missingId;
      }

      id = R.id.tvTotalCacheSize;
      TextView tvTotalCacheSize = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCacheSize == null) {
        break missingId;
      }

      id = R.id.tvTotalFiles;
      TextView tvTotalFiles = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalFiles == null) {
        break missingId;
      }

      id = R.id.tvVideoCount;
      TextView tvVideoCount = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoCount == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded; the cast of rootView is where a root
      // that is not a LinearLayout fails.
      return new ActivityCacheStatsBinding((LinearLayout) rootView, btnClearAllCache, btnClearApkUpdateCache, btnClearExpiredCache, btnClearImageCache, btnClearShortVideoCache, btnRefresh, etCleanHours, layoutCleanHours, progressBar, switchAutoClean, toolbar, tvApkUpdateCacheSize, tvCacheEntries, tvExpiredCount, tvImageCacheSize, tvShortVideoCacheSize, tvTotalCacheSize, tvTotalFiles, tvVideoCount);
    }
    // Turns the id into its full resource name, such as com.evdanex.video:id/btnRefresh, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a layout lacking one of these ids fails as soon as it is bound, not later
    // when the view is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
