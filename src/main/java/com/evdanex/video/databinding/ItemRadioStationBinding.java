/*
 * Wraps the item_radio_station layout, a CardView row with a favourite button, a playing
 * indicator, a favicon and three text lines for name, country and tags. The two inflate methods
 * create the row and delegate to bind. bind resolves the six children in a fixed order and throws
 * on the first missing id, so all fields of a returned binding are non-null. The grid variant uses
 * some of the same ids but is bound separately by its own class.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;

/** @noinspection all*/
public final class ItemRadioStationBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageButton btnFavorite;

  /**
   * Typed as a plain View, so any widget class under indicator_playing satisfies the lookup; only
   * generic View operations are available through this field.
   */
  @NonNull
  public final View indicatorPlaying;

  @NonNull
  public final ImageView ivFavicon;

  @NonNull
  public final TextView tvCountry;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTags;

  /**
   * Parameter order matches the argument order in bind; the four views that share a type (TextView
   * and View) would still compile if swapped, so order matters.
   */
  private ItemRadioStationBinding(@NonNull CardView rootView, @NonNull ImageButton btnFavorite,
      @NonNull View indicatorPlaying, @NonNull ImageView ivFavicon, @NonNull TextView tvCountry,
      @NonNull TextView tvName, @NonNull TextView tvTags) {
    this.rootView = rootView;
    this.btnFavorite = btnFavorite;
    this.indicatorPlaying = indicatorPlaying;
    this.ivFavicon = ivFavicon;
    this.tvCountry = tvCountry;
    this.tvName = tvName;
    this.tvTags = tvTags;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRadioStationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRadioStationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and attaches separately; passing true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.item_radio_station, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRadioStationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.btn_favorite;
      // The first lookup, so its id is the one reported when the row lacks several views.
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.indicator_playing;
      // The lookup accepts any View subclass here, unlike the typed lookups around it.
      View indicatorPlaying = ViewBindings.findChildViewById(rootView, id);
      if (indicatorPlaying == null) {
        break missingId;
      }

      id = R.id.iv_favicon;
      ImageView ivFavicon = ViewBindings.findChildViewById(rootView, id);
      if (ivFavicon == null) {
        break missingId;
      }

      id = R.id.tv_country;
      TextView tvCountry = ViewBindings.findChildViewById(rootView, id);
      if (tvCountry == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_tags;
      TextView tvTags = ViewBindings.findChildViewById(rootView, id);
      if (tvTags == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; the root must be a CardView for the cast.
      return new ItemRadioStationBinding((CardView) rootView, btnFavorite, indicatorPlaying, ivFavicon,
          tvCountry, tvName, tvTags);
    }
    // Names the id that failed. For example, a row without tv_tags passes the five earlier checks
    // and reports tv_tags.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
