/*
 * Binds the network playback screen, whose RelativeLayout root holds 14 required views for a
 * server list, a file list, a header and a progress bar. An instance comes either from inflating
 * activity_tv_network_play or from an existing root passed to bind. Both routes meet in bind,
 * which finds each view by ID and only then calls the private constructor. A layout lacking any
 * one of the 14 views therefore yields no binding at all, only an exception naming that view.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class ActivityTvNetworkPlayBinding implements ViewBinding {
  /**
   * Returned as is by getRoot. It must be a RelativeLayout, because bind casts the root to that
   * type.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The public fields are final references fixed at construction. Holding the binding keeps these
   * views reachable, so a binding outliving its screen also keeps that screen's views in memory.
   */
  @NonNull
  public final Button btnAddServer;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnBackToParent;

  @NonNull
  public final Button btnHelp;

  @NonNull
  public final Button btnSearchDevices;

  @NonNull
  public final Button btnSwitchToServers;

  @NonNull
  public final LinearLayout layoutFiles;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutServers;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerFiles;

  @NonNull
  public final RecyclerView recyclerServers;

  @NonNull
  public final TextView tvCurrentPath;

  @NonNull
  public final TextView tvEmptyServers;

  /**
   * Stores the 14 views and the root without checking them. Callers must have done the null
   * checks, as bind does.
   */
  private ActivityTvNetworkPlayBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnAddServer, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnBackToParent, @NonNull Button btnHelp,
      @NonNull Button btnSearchDevices, @NonNull Button btnSwitchToServers,
      @NonNull LinearLayout layoutFiles, @NonNull LinearLayout layoutHeader,
      @NonNull LinearLayout layoutServers, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerFiles, @NonNull RecyclerView recyclerServers,
      @NonNull TextView tvCurrentPath, @NonNull TextView tvEmptyServers) {
    this.rootView = rootView;
    this.btnAddServer = btnAddServer;
    this.btnBack = btnBack;
    this.btnBackToParent = btnBackToParent;
    this.btnHelp = btnHelp;
    this.btnSearchDevices = btnSearchDevices;
    this.btnSwitchToServers = btnSwitchToServers;
    this.layoutFiles = layoutFiles;
    this.layoutHeader = layoutHeader;
    this.layoutServers = layoutServers;
    this.progressBar = progressBar;
    this.recyclerFiles = recyclerFiles;
    this.recyclerServers = recyclerServers;
    this.tvCurrentPath = tvCurrentPath;
    this.tvEmptyServers = tvEmptyServers;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvNetworkPlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller must place getRoot() in a window or
    // view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvNetworkPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given: the parent only shapes the root's
    // LayoutParams, and attaching is handled separately below.
    View root = inflater.inflate(R.layout.activity_tv_network_play, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true. Otherwise this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvNetworkPlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order, and id is set before each one, so the exception names the
    // first absent view. If recycler_files and tv_empty_servers were both missing, only
    // recycler_files would be reported, because it is checked first.
    missingId: {
      id = R.id.btn_add_server;
      // The search covers every descendant below rootView but never rootView itself. If two
      // children share an ID, the match under the earliest child wins.
      Button btnAddServer = ViewBindings.findChildViewById(rootView, id);
      if (btnAddServer == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_back_to_parent;
      ImageButton btnBackToParent = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToParent == null) {
        break missingId;
      }

      id = R.id.btn_help;
      Button btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btn_search_devices;
      Button btnSearchDevices = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchDevices == null) {
        break missingId;
      }

      id = R.id.btn_switch_to_servers;
      Button btnSwitchToServers = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchToServers == null) {
        break missingId;
      }

      id = R.id.layout_files;
      LinearLayout layoutFiles = ViewBindings.findChildViewById(rootView, id);
      if (layoutFiles == null) {
        break missingId;
      }

      id = R.id.layout_header;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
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

      // Fails with ClassCastException if the layout root is not a RelativeLayout.
      return new ActivityTvNetworkPlayBinding((RelativeLayout) rootView, btnAddServer, btnBack,
          btnBackToParent, btnHelp, btnSearchDevices, btnSwitchToServers, layoutFiles, layoutHeader,
          layoutServers, progressBar, recyclerFiles, recyclerServers, tvCurrentPath,
          tvEmptyServers);
    }
    // getResourceName converts the failing int into its resource name, such as one ending in
    // id/recycler_files, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
