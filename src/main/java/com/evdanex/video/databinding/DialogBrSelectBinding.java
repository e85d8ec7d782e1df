/*
 * Gives typed access to the dialog_br_select layout: its root LinearLayout and nine descendants
 * (two MaterialButtons, five RadioButtons, a RadioGroup and a TextView) are held in final fields.
 * inflate creates the tree and hands it to bind, and bind may also be used on a tree inflated
 * elsewhere. bind looks up each id in turn and throws on the first one it cannot find. Only when
 * all are found does it call the private constructor, so a returned binding has every field set.
 */
package com.evdanex.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdanex.video.R;
import com.google.android.material.button.MaterialButton;

public final class DialogBrSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  /**
   * The five RadioButtons and rgBrTypes are stored as separate references; the binding sets no
   * listeners and tracks no checked state, so reading the choice is up to callers.
   */
  @NonNull
  public final RadioButton rbFlac;

  @NonNull
  public final RadioButton rbFlacHr;

  @NonNull
  public final RadioButton rbMp3128;

  @NonNull
  public final RadioButton rbMp3192;

  @NonNull
  public final RadioButton rbMp3320;

  @NonNull
  public final RadioGroup rgBrTypes;

  @NonNull
  public final TextView tvSongInfo;

  private DialogBrSelectBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnConfirm, @NonNull RadioButton rbFlac,
      @NonNull RadioButton rbFlacHr, @NonNull RadioButton rbMp3128, @NonNull RadioButton rbMp3192,
      @NonNull RadioButton rbMp3320, @NonNull RadioGroup rgBrTypes, @NonNull TextView tvSongInfo) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.rbFlac = rbFlac;
    this.rbFlacHr = rbFlacHr;
    this.rbMp3128 = rbMp3128;
    this.rbMp3192 = rbMp3192;
    this.rbMp3320 = rbMp3320;
    this.rgBrTypes = rgBrTypes;
    this.tvSongInfo = tvSongInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching.
   */
  @NonNull
  public static DialogBrSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBrSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params at this point; the tree is attached, if at all, by the
    // addView below.
    View root = inflater.inflate(R.layout.dialog_br_select, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup result is cast to the declared field type, so a view of another class under a
   * listed id throws ClassCastException instead of being reported as missing.
   */
  @NonNull
  public static DialogBrSelectBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in "id".
    int id;
    missingId: {
      // btn_cancel is checked first and tv_song_info last, so a tree missing both fails with a
      // message naming btn_cancel.
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.rb_flac;
      RadioButton rbFlac = ViewBindings.findChildViewById(rootView, id);
      if (rbFlac == null) {
        break missingId;
      }

      id = R.id.rb_flac_hr;
      RadioButton rbFlacHr = ViewBindings.findChildViewById(rootView, id);
      if (rbFlacHr == null) {
        break missingId;
      }

      id = R.id.rb_mp3_128;
      RadioButton rbMp3128 = ViewBindings.findChildViewById(rootView, id);
      if (rbMp3128 == null) {
        break missingId;
      }

      id = R.id.rb_mp3_192;
      RadioButton rbMp3192 = ViewBindings.findChildViewById(rootView, id);
      if (rbMp3192 == null) {
        break missingId;
      }

      id = R.id.rb_mp3_320;
      RadioButton rbMp3320 = ViewBindings.findChildViewById(rootView, id);
      if (rbMp3320 == null) {
        break missingId;
      }

      id = R.id.rg_br_types;
      RadioGroup rgBrTypes = ViewBindings.findChildViewById(rootView, id);
      if (rgBrTypes == null) {
        break missingId;
      }

      id = R.id.tv_song_info;
      TextView tvSongInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvSongInfo == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; rootView must itself be a LinearLayout for
      // this cast.
      return new DialogBrSelectBinding((LinearLayout) rootView, btnCancel, btnConfirm, rbFlac,
          rbFlacHr, rbMp3128, rbMp3192, rbMp3320, rgBrTypes, tvSongInfo);
    }
    // Resolves the failing id to its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
