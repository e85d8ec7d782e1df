/*
 * Holds direct references to the views of the fragment_network_play layout so callers reach them
 * without repeated lookups. A caller either inflates the layout through one of the inflate
 * overloads, which pass the new root to bind, or hands an already inflated root straight to bind.
 * bind resolves twelve required child views in a fixed order and only then calls the private
 * constructor, so every public field of a returned instance is non-null. The first id that cannot
 * be found aborts the whole binding with a NullPointerException naming that id. The layout root
 * must be a LinearLayout, and getRoot returns it.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * 网络播放容器Fragment的viewBinding
 * 支持两种显示模式：文件列表模式 / 服务器列表模式
 */
public final class FragmentNetworkPlayBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the root to LinearLayout, so a layout with any other
   * root type fails there with a ClassCastException.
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

  /**
   * layoutFiles and layoutServers are only held here; nothing in this class changes their
   * visibility, so switching between the two display modes is left to callers.
   */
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
  public final TextView tvCurrentPath;

  @NonNull
  public final TextView tvEmptyServers;

  private FragmentNetworkPlayBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBackToParent, @NonNull MaterialButton btnHelp,
      @NonNull MaterialButton btnSearchDevices, @NonNull Button btnSwitchToServers,
      @NonNull FloatingActionButton fabAddServer, @NonNull LinearLayout layoutFiles,
      @NonNull LinearLayout layoutServers, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerFiles, @NonNull RecyclerView recyclerServers,
      @NonNull TextView tvCurrentPath, @NonNull TextView tvEmptyServers) {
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
    this.tvCurrentPath = tvCurrentPath;
    this.tvEmptyServers = tvEmptyServers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNetworkPlayBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout parameters from a container, and the result is
    // detached; the caller must add getRoot() to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNetworkPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so inflate returns the layout's own root rather than the
    // parent, which bind needs; parent is still passed so the root's layout parameters are built
    // for it. When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_network_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is attached before binding, so if bind throws, the root stays added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentNetworkPlayBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The block ends in a return, so the code below runs only after a break. For example, if
    // layout_files is absent, the five earlier lookups succeed, id is left as R.id.layout_files,
    // and the exception names that id.
    missingId: {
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

      return new FragmentNetworkPlayBinding((LinearLayout) rootView, btnBackToParent, btnHelp,
          btnSearchDevices, btnSwitchToServers, fabAddServer, layoutFiles, layoutServers,
          progressBar, recyclerFiles, recyclerServers, tvCurrentPath, tvEmptyServers);
    }
    // getResourceName turns the numeric id into its full resource name for the message; only the
    // first missing view is reported even if several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
