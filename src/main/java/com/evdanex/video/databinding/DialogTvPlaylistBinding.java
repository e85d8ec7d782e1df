/*
 * Wraps the dialog_tv_playlist layout, giving typed access to its title, its list and two text
 * views named for clear and close. inflate builds the layout and passes its root to bind, which
 * resolves all four children and returns a binding only when every one is found.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

public final class DialogTvPlaylistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnClear and btnClose are declared as TextView, so only TextView members are reachable on them
   * without a cast.
   */
  @NonNull
  public final TextView btnClear;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final ListView lvPlaylist;

  @NonNull
  public final TextView tvTitle;

  private DialogTvPlaylistBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClear,
      @NonNull TextView btnClose, @NonNull ListView lvPlaylist, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnClose = btnClose;
    this.lvPlaylist = lvPlaylist;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTvPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTvPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true, since it receives addView.
    View root = inflater.inflate(R.layout.dialog_tv_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTvPlaylistBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_clear;
      TextView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_close;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.lv_playlist;
      // The lookup is typed by assignment: a view with this id that is not a ListView fails with
      // ClassCastException instead of the missing-view message.
      ListView lvPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (lvPlaylist == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new DialogTvPlaylistBinding((LinearLayout) rootView, btnClear, btnClose, lvPlaylist,
          tvTitle);
    }
    // This point is reached only by a break. id holds the id of the failing lookup, for example
    // lv_playlist when only the list is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
