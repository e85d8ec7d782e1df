/*
 * Exposes the views of the activity_music_settings layout as typed, final fields, so an activity
 * can reach its toolbar, text inputs, switches, seek bar, spinner and buttons without doing its
 * own lookups. A caller gets an instance either from inflate, which builds the layout and then
 * passes the new root to bind, or from bind directly on an existing view tree. bind resolves all
 * twenty-one child ids in a fixed order and throws at the first one that is absent, so a returned
 * binding never holds a null field. The root must be a LinearLayout, because bind casts it to one.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

/**
 * {@link ViewBinding} for {@code R.layout.activity_music_settings}.
 */
public final class ActivityMusicSettingsBinding implements ViewBinding {
  /**
   * Same object that was passed to bind, cast to LinearLayout; kept private and reached only
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is assigned once, in the constructor, from a lookup in bind that has
   * already been checked for null, so none can be null while the binding exists.
   */
  @NonNull
  public final Button btnBrowsePath;

  @NonNull
  public final Button btnResetSettings;

  @NonNull
  public final TextInputEditText etAccompanimentRegex;

  @NonNull
  public final TextInputEditText etDownloadPath;

  @NonNull
  public final TextInputEditText etFileNameTemplate;

  @NonNull
  public final TextInputEditText etNeteaseApiUrls;

  @NonNull
  public final TextInputEditText etNeteaseExtendedDownloadUrl;

  @NonNull
  public final TextInputEditText etSpecialChars;

  @NonNull
  public final LinearLayout layoutAccompanimentRegex;

  @NonNull
  public final LinearLayout layoutNeteaseApiUrls;

  @NonNull
  public final LinearLayout layoutNeteaseExtendedDownloadUrl;

  @NonNull
  public final LinearLayout layoutSpecialChars;

  @NonNull
  public final SeekBar seekBarConcurrentCount;

  @NonNull
  public final Spinner spinnerDownloadFormat;

  @NonNull
  public final SwitchCompat switchAutoPlayOnAppOpen;

  @NonNull
  public final SwitchCompat switchCarBluetoothLyrics;

  @NonNull
  public final SwitchCompat switchIgnoreAccompaniment;

  @NonNull
  public final SwitchCompat switchPauseMusicOnVideoPlay;

  @NonNull
  public final SwitchCompat switchRemoveSpecialChars;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvConcurrentCountValue;

  /**
   * Private so that instances come only from bind, after every argument has been checked. The
   * parameter order must match the argument order in bind's return statement. Several parameters
   * share a type (six TextInputEditText, five SwitchCompat, four LinearLayout), so a swap would
   * still compile but would attach fields to the wrong views.
   */
  private ActivityMusicSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnBrowsePath,
      @NonNull Button btnResetSettings, @NonNull TextInputEditText etAccompanimentRegex,
      @NonNull TextInputEditText etDownloadPath, @NonNull TextInputEditText etFileNameTemplate,
      @NonNull TextInputEditText etNeteaseApiUrls,
      @NonNull TextInputEditText etNeteaseExtendedDownloadUrl,
      @NonNull TextInputEditText etSpecialChars, @NonNull LinearLayout layoutAccompanimentRegex,
      @NonNull LinearLayout layoutNeteaseApiUrls,
      @NonNull LinearLayout layoutNeteaseExtendedDownloadUrl,
      @NonNull LinearLayout layoutSpecialChars, @NonNull SeekBar seekBarConcurrentCount,
      @NonNull Spinner spinnerDownloadFormat, @NonNull SwitchCompat switchAutoPlayOnAppOpen,
      @NonNull SwitchCompat switchCarBluetoothLyrics,
      @NonNull SwitchCompat switchIgnoreAccompaniment,
      @NonNull SwitchCompat switchPauseMusicOnVideoPlay,
      @NonNull SwitchCompat switchRemoveSpecialChars, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvConcurrentCountValue) {
    this.rootView = rootView;
    this.btnBrowsePath = btnBrowsePath;
    this.btnResetSettings = btnResetSettings;
    this.etAccompanimentRegex = etAccompanimentRegex;
    this.etDownloadPath = etDownloadPath;
    this.etFileNameTemplate = etFileNameTemplate;
    this.etNeteaseApiUrls = etNeteaseApiUrls;
    this.etNeteaseExtendedDownloadUrl = etNeteaseExtendedDownloadUrl;
    this.etSpecialChars = etSpecialChars;
    this.layoutAccompanimentRegex = layoutAccompanimentRegex;
    this.layoutNeteaseApiUrls = layoutNeteaseApiUrls;
    this.layoutNeteaseExtendedDownloadUrl = layoutNeteaseExtendedDownloadUrl;
    this.layoutSpecialChars = layoutSpecialChars;
    this.seekBarConcurrentCount = seekBarConcurrentCount;
    this.spinnerDownloadFormat = spinnerDownloadFormat;
    this.switchAutoPlayOnAppOpen = switchAutoPlayOnAppOpen;
    this.switchCarBluetoothLyrics = switchCarBluetoothLyrics;
    this.switchIgnoreAccompaniment = switchIgnoreAccompaniment;
    this.switchPauseMusicOnVideoPlay = switchPauseMusicOnVideoPlay;
    this.switchRemoveSpecialChars = switchRemoveSpecialChars;
    this.toolbar = toolbar;
    this.tvConcurrentCountValue = tvConcurrentCountValue;
  }

  /**
   * Returns the root that bind received, which a caller sets as content or adds to a container.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root gets no layout parameters from a container and is attached
   * nowhere, so the caller must place getRoot itself.
   */
  @NonNull
  public static ActivityMusicSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes attachToRoot false even when a parent is given. The parent then only supplies layout
   * parameters for the root. With true, LayoutInflater would return the parent instead of the
   * layout's own root, and bind would run its lookups and cast on the wrong view.
   */
  @NonNull
  public static ActivityMusicSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_music_settings, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // An inflated layout that lacks any expected id fails here with the same exception as a direct
    // bind call.
    return bind(root);
  }

  /**
   * Reads the view tree without changing it, and either returns a binding with every field
   * populated or throws.
   */
  @NonNull
  public static ActivityMusicSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // id is assigned before each search, so after a break it holds the id of the lookup that
    // failed. The block can only finish normally through its final return, so the code after the
    // block runs only on failure.
    missingId: {
      // Lookups run in this fixed order, which decides which id is reported when several are
      // missing: if both btn_reset_settings and toolbar are absent, only btn_reset_settings is
      // named.
      id = R.id.btn_browse_path;
      Button btnBrowsePath = ViewBindings.findChildViewById(rootView, id);
      if (btnBrowsePath == null) {
        break missingId;
      }

      id = R.id.btn_reset_settings;
      Button btnResetSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnResetSettings == null) {
        break missingId;
      }

      id = R.id.et_accompaniment_regex;
      TextInputEditText etAccompanimentRegex = ViewBindings.findChildViewById(rootView, id);
      if (etAccompanimentRegex == null) {
        break missingId;
      }

      // Example: if the first three ids are found but et_download_path is not, the break here
      // leaves id equal to R.id.et_download_path, and the exception names that resource.
      id = R.id.et_download_path;
      TextInputEditText etDownloadPath = ViewBindings.findChildViewById(rootView, id);
      if (etDownloadPath == null) {
        break missingId;
      }

      id = R.id.et_file_name_template;
      TextInputEditText etFileNameTemplate = ViewBindings.findChildViewById(rootView, id);
      if (etFileNameTemplate == null) {
        break missingId;
      }

      id = R.id.et_netease_api_urls;
      TextInputEditText etNeteaseApiUrls = ViewBindings.findChildViewById(rootView, id);
      if (etNeteaseApiUrls == null) {
        break missingId;
      }

      id = R.id.et_netease_extended_download_url;
      TextInputEditText etNeteaseExtendedDownloadUrl = ViewBindings.findChildViewById(rootView, id);
      if (etNeteaseExtendedDownloadUrl == null) {
        break missingId;
      }

      id = R.id.et_special_chars;
      TextInputEditText etSpecialChars = ViewBindings.findChildViewById(rootView, id);
      if (etSpecialChars == null) {
        break missingId;
      }

      id = R.id.layout_accompaniment_regex;
      LinearLayout layoutAccompanimentRegex = ViewBindings.findChildViewById(rootView, id);
      if (layoutAccompanimentRegex == null) {
        break missingId;
      }

      id = R.id.layout_netease_api_urls;
      LinearLayout layoutNeteaseApiUrls = ViewBindings.findChildViewById(rootView, id);
      if (layoutNeteaseApiUrls == null) {
        break missingId;
      }

      id = R.id.layout_netease_extended_download_url;
      LinearLayout layoutNeteaseExtendedDownloadUrl = ViewBindings.findChildViewById(rootView, id);
      if (layoutNeteaseExtendedDownloadUrl == null) {
        break missingId;
      }

      id = R.id.layout_special_chars;
      LinearLayout layoutSpecialChars = ViewBindings.findChildViewById(rootView, id);
      if (layoutSpecialChars == null) {
        break missingId;
      }

      id = R.id.seek_bar_concurrent_count;
      SeekBar seekBarConcurrentCount = ViewBindings.findChildViewById(rootView, id);
      if (seekBarConcurrentCount == null) {
        break missingId;
      }

      id = R.id.spinner_download_format;
      Spinner spinnerDownloadFormat = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDownloadFormat == null) {
        break missingId;
      }

      id = R.id.switch_auto_play_on_app_open;
      SwitchCompat switchAutoPlayOnAppOpen = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoPlayOnAppOpen == null) {
        break missingId;
      }

      id = R.id.switch_car_bluetooth_lyrics;
      SwitchCompat switchCarBluetoothLyrics = ViewBindings.findChildViewById(rootView, id);
      if (switchCarBluetoothLyrics == null) {
        break missingId;
      }

      id = R.id.switch_ignore_accompaniment;
      SwitchCompat switchIgnoreAccompaniment = ViewBindings.findChildViewById(rootView, id);
      if (switchIgnoreAccompaniment == null) {
        break missingId;
      }

      id = R.id.switch_pause_music_on_video_play;
      SwitchCompat switchPauseMusicOnVideoPlay = ViewBindings.findChildViewById(rootView, id);
      if (switchPauseMusicOnVideoPlay == null) {
        break missingId;
      }

      id = R.id.switch_remove_special_chars;
      SwitchCompat switchRemoveSpecialChars = ViewBindings.findChildViewById(rootView, id);
      if (switchRemoveSpecialChars == null) {
        break missingId;
      }

      // R.id.toolbar is the same constant that the other bindings here look up, but each search is
      // confined to the tree under this rootView, so views are not shared between layouts.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_concurrent_count_value;
      TextView tvConcurrentCountValue = ViewBindings.findChildViewById(rootView, id);
      if (tvConcurrentCountValue == null) {
        break missingId;
      }

      // The cast runs only after all twenty-one lookups succeed. A root that is not a LinearLayout
      // therefore fails with ClassCastException rather than with the missing-view message.
      return new ActivityMusicSettingsBinding((LinearLayout) rootView, btnBrowsePath,
          btnResetSettings, etAccompanimentRegex, etDownloadPath, etFileNameTemplate,
          etNeteaseApiUrls, etNeteaseExtendedDownloadUrl, etSpecialChars, layoutAccompanimentRegex,
          layoutNeteaseApiUrls, layoutNeteaseExtendedDownloadUrl, layoutSpecialChars,
          seekBarConcurrentCount, spinnerDownloadFormat, switchAutoPlayOnAppOpen,
          switchCarBluetoothLyrics, switchIgnoreAccompaniment, switchPauseMusicOnVideoPlay,
          switchRemoveSpecialChars, toolbar, tvConcurrentCountValue);
    }
    // Converts the numeric id into its full resource name (package, type and entry) so the message
    // is readable; this only runs on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller gets either all views or none; the message
    // ends with the resource name of the first missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
