/*
 * Wraps the item_radio_station_grid layout, a CardView tile with a playing indicator, a favicon
 * and a name. It reads three of the same ids as the list row, but lookups run only inside this
 * tile's root, so the two layouts never pick up each other's views. inflate creates the tile and
 * delegates to bind. bind checks the three children in order and throws on the first one absent.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/** @noinspection all*/
public final class ItemRadioStationGridBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Plain View type, so any widget class placed under indicator_playing is accepted and only View
   * methods are reachable.
   */
  @NonNull
  public final View indicatorPlaying;

  @NonNull
  public final ImageView ivFavicon;

  @NonNull
  public final TextView tvName;

  private ItemRadioStationGridBinding(@NonNull CardView rootView, @NonNull View indicatorPlaying,
      @NonNull ImageView ivFavicon, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.indicatorPlaying = indicatorPlaying;
    this.ivFavicon = ivFavicon;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRadioStationGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRadioStationGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attachToParent true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.item_radio_station_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRadioStationGridBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.indicator_playing;
      // The first check, so a tile missing every child reports indicator_playing.
      View indicatorPlaying = ViewBindings.findChildViewById(rootView, id);
      if (indicatorPlaying == null) {
        break missingId;
      }

      id = R.id.iv_favicon;
      ImageView ivFavicon = ViewBindings.findChildViewById(rootView, id);
      if (ivFavicon == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Reached only once all three views are found; a root that is not a CardView throws
      // ClassCastException.
      return new ItemRadioStationGridBinding((CardView) rootView, indicatorPlaying, ivFavicon,
          tvName);
    }
    // Converts the failed id to its resource name for the message, for example the tv_name entry
    // when only the name label is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
