/*
 * Connects the views of the activity_migu_tv_settings layout to typed final fields: a reset
 * button, a text field, a spinner, two material switches and a toolbar, all under a LinearLayout
 * root. Both inflate overloads only build the view tree and hand it to bind. bind resolves all six
 * ids and calls the private constructor only when every one is present, so any instance a caller
 * holds has every field set. Callers use getRoot as the content view and read the fields directly.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.switchmaterial.SwitchMaterial;

import com.evdanex.video.R;

/**
 * Binding for activity_migu_tv_settings: proxy servers, quality, HDR, H.265 and reset.
 */
public final class ActivityMiguTvSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnResetSettings;

  @NonNull
  public final EditText etGithubProxyServers;

  @NonNull
  public final Spinner spinnerRateType;

  @NonNull
  public final SwitchMaterial switchEnableH265;

  @NonNull
  public final SwitchMaterial switchEnableHdr;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each argument is a view
   * taken from the same tree as rootView.
   */
  private ActivityMiguTvSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnResetSettings, @NonNull EditText etGithubProxyServers, @NonNull Spinner spinnerRateType, @NonNull SwitchMaterial switchEnableH265, @NonNull SwitchMaterial switchEnableHdr, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnResetSettings = btnResetSettings;
    this.etGithubProxyServers = etGithubProxyServers;
    this.spinnerRateType = spinnerRateType;
    this.switchEnableH265 = switchEnableH265;
    this.switchEnableHdr = switchEnableHdr;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMiguTvSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMiguTvSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false still lets parent supply layout params for
    // the root. Attaching is left to the explicit addView below, so a caller passing false gets a
    // detached view.
    View root = inflater.inflate(R.layout.activity_migu_tv_settings, parent, false);
    if (attachToParent) {
      // If attachToParent is true while parent is null, this call throws NullPointerException
      // before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMiguTvSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required child view and stops at the first one that is missing.
    int id;
    missingId: {
      id = R.id.btn_reset_settings;
      Button btnResetSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnResetSettings == null) {
        break missingId;
      }

      id = R.id.et_github_proxy_servers;
      EditText etGithubProxyServers = ViewBindings.findChildViewById(rootView, id);
      if (etGithubProxyServers == null) {
        break missingId;
      }

      id = R.id.spinner_rate_type;
      Spinner spinnerRateType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRateType == null) {
        break missingId;
      }

      id = R.id.switch_enable_h265;
      SwitchMaterial switchEnableH265 = ViewBindings.findChildViewById(rootView, id);
      if (switchEnableH265 == null) {
        break missingId;
      }

      id = R.id.switch_enable_hdr;
      SwitchMaterial switchEnableHdr = ViewBindings.findChildViewById(rootView, id);
      if (switchEnableHdr == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's top element is not a LinearLayout. Each
      // lookup above fails the same way if the view under an id has a different class from the
      // declared variable, for example a plain Switch under switch_enable_hdr.
      return new ActivityMiguTvSettingsBinding((LinearLayout) rootView, btnResetSettings, etGithubProxyServers, spinnerRateType, switchEnableH265, switchEnableHdr, toolbar);
    }
    // id still holds the last id tried, so the message names the first absent view. If the button
    // and text field were found but the spinner was not, the message ends in a name of the form
    // package:id/spinner_rate_type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
