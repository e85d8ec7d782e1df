/*
 * Exposes the views of the activity_network_play layout as typed, final fields: the toolbar, two
 * lists, two containers, several buttons, a progress bar and two text views. inflate builds the
 * layout without attaching it, optionally adds it to a parent, and then passes the root to bind.
 * bind looks up all thirteen child ids in a fixed order and throws at the first one that is
 * absent, so a returned binding holds no null fields. The root must be a LinearLayout, because
 * bind casts it.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * {@link ViewBinding} for {@code R.layout.activity_network_play}.
 */
public final class ActivityNetworkPlayBinding implements ViewBinding {
  /**
   * Same object that was passed to bind, cast to LinearLayout; reached only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBackToParent;

  @NonNull
  public final MaterialButton btnHelp;

  @NonNull
  public final MaterialButton btnSearchDevices;

  @NonNull
  public final Button btnSwitchToServers;

  @NonNull
  public final FloatingActionButton fabAddServer;

  @NonNull
  public final LinearLayout layoutFiles;

  @NonNull
  public final LinearLayout layoutServers;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerFiles;

  @NonNull
  public final RecyclerView recyclerServers;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCurrentPath;

  @NonNull
  public final TextView tvEmptyServers;

  /**
   * Private so that instances come only from bind. The argument order in bind's return must follow
   * this parameter order. Because btnHelp and btnSearchDevices are both MaterialButton, and the
   * two RecyclerViews, two LinearLayouts and two TextViews also share types, a swap would compile
   * but bind the wrong views.
   */
  private ActivityNetworkPlayBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBackToParent, @NonNull MaterialButton btnHelp,
      @NonNull MaterialButton btnSearchDevices, @NonNull Button btnSwitchToServers,
      @NonNull FloatingActionButton fabAddServer, @NonNull LinearLayout layoutFiles,
      @NonNull LinearLayout layoutServers, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerFiles, @NonNull RecyclerView recyclerServers,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvCurrentPath,
      @NonNull TextView tvEmptyServers) {
    this.rootView = rootView;
    this.btnBackToParent = btnBackToParent;
    this.btnHelp = btnHelp;
    this.btnSearchDevices = btnSearchDevices;
    this.btnSwitchToServers = btnSwitchToServers;
    this.fabAddServer = fabAddServer;
    this.layoutFiles = layoutFiles;
    this.layoutServers = layoutServers;
    this.progressBar = progressBar;
    this.recyclerFiles = recyclerFiles;
    this.recyclerServers = recyclerServers;
    this.toolbar = toolbar;
    this.tvCurrentPath = tvCurrentPath;
    this.tvEmptyServers = tvEmptyServers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNetworkPlayBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no container layout parameters and the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNetworkPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the layout's own root, not the parent,
    // which bind needs for its cast; the parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_network_play, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNetworkPlayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Because id is set before each search, a break leaves the id of the failed lookup, and only
    // the final return exits the block normally.
    missingId: {
      // The order here decides which id is reported: with both btn_help and tv_empty_servers
      // missing, the message names btn_help.
      id = R.id.btn_back_to_parent;
      ImageButton btnBackToParent = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToParent == null) {
        break missingId;
      }

      id = R.id.btn_help;
      MaterialButton btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btn_search_devices;
      MaterialButton btnSearchDevices = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchDevices == null) {
        break missingId;
      }

      id = R.id.btn_switch_to_servers;
      Button btnSwitchToServers = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchToServers == null) {
        break missingId;
      }

      id = R.id.fab_add_server;
      FloatingActionButton fabAddServer = ViewBindings.findChildViewById(rootView, id);
      if (fabAddServer == null) {
        break missingId;
      }

      id = R.id.layout_files;
      LinearLayout layoutFiles = ViewBindings.findChildViewById(rootView, id);
      if (layoutFiles == null) {
        break missingId;
      }

      id = R.id.layout_servers;
      LinearLayout layoutServers = ViewBindings.findChildViewById(rootView, id);
      if (layoutServers == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_files;
      RecyclerView recyclerFiles = ViewBindings.findChildViewById(rootView, id);
      if (recyclerFiles == null) {
        break missingId;
      }

      id = R.id.recycler_servers;
      RecyclerView recyclerServers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerServers == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_current_path;
      TextView tvCurrentPath = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPath == null) {
        break missingId;
      }

      id = R.id.tv_empty_servers;
      TextView tvEmptyServers = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyServers == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all lookups succeed, so a wrong root type with every
      // child present throws ClassCastException instead of the missing-view message.
      return new ActivityNetworkPlayBinding((LinearLayout) rootView, btnBackToParent, btnHelp,
          btnSearchDevices, btnSwitchToServers, fabAddServer, layoutFiles, layoutServers,
          progressBar, recyclerFiles, recyclerServers, toolbar, tvCurrentPath, tvEmptyServers);
    }
    // Turns the failed id into its full resource name for the message; this only runs on the
    // failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
