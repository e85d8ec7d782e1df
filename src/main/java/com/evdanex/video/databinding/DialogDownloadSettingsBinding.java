/*
 * Gives typed access to the dialog_download_settings layout: its root LinearLayout, two SeekBars,
 * two SwitchCompat toggles and two TextViews are each held in a final field. inflate creates the
 * tree and hands it to bind, and bind may also be called on an existing tree. bind checks all six
 * ids in a fixed order and throws on the first missing one. Only then does it build the binding,
 * so no field of a returned instance is null.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class DialogDownloadSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The binding only stores references; keeping tvDownloadsValue and tvSegmentsValue in step with
   * the SeekBars, and reading the switch states, is up to callers.
   */
  @NonNull
  public final SeekBar seekbarDownloads;

  @NonNull
  public final SeekBar seekbarSegments;

  @NonNull
  public final SwitchCompat switchAutoResume;

  @NonNull
  public final SwitchCompat switchWifiOnly;

  @NonNull
  public final TextView tvDownloadsValue;

  @NonNull
  public final TextView tvSegmentsValue;

  private DialogDownloadSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull SeekBar seekbarDownloads, @NonNull SeekBar seekbarSegments,
      @NonNull SwitchCompat switchAutoResume, @NonNull SwitchCompat switchWifiOnly,
      @NonNull TextView tvDownloadsValue, @NonNull TextView tvSegmentsValue) {
    this.rootView = rootView;
    this.seekbarDownloads = seekbarDownloads;
    this.seekbarSegments = seekbarSegments;
    this.switchAutoResume = switchAutoResume;
    this.switchWifiOnly = switchWifiOnly;
    this.tvDownloadsValue = tvDownloadsValue;
    this.tvSegmentsValue = tvSegmentsValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to passing a null parent and false, which leaves the root detached.
   */
  @NonNull
  public static DialogDownloadSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDownloadSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only provides layout params here; the root joins parent only through the
    // addView below.
    View root = inflater.inflate(R.layout.dialog_download_settings, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadSettingsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in "id".
    int id;
    missingId: {
      // seekbar_downloads is checked first, so a tree missing both it and tv_segments_value is
      // reported as missing seekbar_downloads.
      id = R.id.seekbar_downloads;
      SeekBar seekbarDownloads = ViewBindings.findChildViewById(rootView, id);
      if (seekbarDownloads == null) {
        break missingId;
      }

      id = R.id.seekbar_segments;
      SeekBar seekbarSegments = ViewBindings.findChildViewById(rootView, id);
      if (seekbarSegments == null) {
        break missingId;
      }

      id = R.id.switch_auto_resume;
      SwitchCompat switchAutoResume = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoResume == null) {
        break missingId;
      }

      id = R.id.switch_wifi_only;
      SwitchCompat switchWifiOnly = ViewBindings.findChildViewById(rootView, id);
      if (switchWifiOnly == null) {
        break missingId;
      }

      id = R.id.tv_downloads_value;
      TextView tvDownloadsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadsValue == null) {
        break missingId;
      }

      id = R.id.tv_segments_value;
      TextView tvSegmentsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSegmentsValue == null) {
        break missingId;
      }

      // All six lookups succeeded; rootView must be a LinearLayout or this cast throws
      // ClassCastException.
      return new DialogDownloadSettingsBinding((LinearLayout) rootView, seekbarDownloads,
          seekbarSegments, switchAutoResume, switchWifiOnly, tvDownloadsValue, tvSegmentsValue);
    }
    // Resolves the failing id to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
