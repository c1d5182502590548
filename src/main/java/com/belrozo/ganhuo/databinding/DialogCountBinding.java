/*
 * Wraps the dialog_count layout, rooted at a LinearLayout, in an object whose five public fields
 * point at its required child views. inflate builds the view tree and then calls bind, which fills
 * the fields in a single pass with one lookup per id. bind throws as soon as an id cannot be
 * found, and it can also take a root that was inflated some other way.
 */
package com.belrozo.ganhuo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;
import com.google.android.material.button.MaterialButton;

public final class DialogCountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnMorePhoto;

  @NonNull
  public final EditText etQty;

  @NonNull
  public final Spinner spUnit;

  @NonNull
  public final TextView tvCountHint;

  @NonNull
  public final TextView tvPhotoCount;

  /**
   * The constructor only stores references; all checking happens in bind before it is called.
   */
  private DialogCountBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnMorePhoto, @NonNull EditText etQty, @NonNull Spinner spUnit,
      @NonNull TextView tvCountHint, @NonNull TextView tvPhotoCount) {
    this.rootView = rootView;
    this.btnMorePhoto = btnMorePhoto;
    this.etQty = etQty;
    this.spUnit = spUnit;
    this.tvCountHint = tvCountHint;
    this.tvPhotoCount = tvPhotoCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCountBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes null and false, so the root gets no layout params from a parent and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_count, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only the first missing id is ever reported. If both etQty and spUnit were absent, the break at
   * etQty skips the spUnit lookup and the message names etQty alone.
   */
  @NonNull
  public static DialogCountBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnMorePhoto;
      MaterialButton btnMorePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnMorePhoto == null) {
        break missingId;
      }

      id = R.id.etQty;
      EditText etQty = ViewBindings.findChildViewById(rootView, id);
      if (etQty == null) {
        break missingId;
      }

      id = R.id.spUnit;
      Spinner spUnit = ViewBindings.findChildViewById(rootView, id);
      if (spUnit == null) {
        break missingId;
      }

      id = R.id.tvCountHint;
      TextView tvCountHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCountHint == null) {
        break missingId;
      }

      id = R.id.tvPhotoCount;
      TextView tvPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoCount == null) {
        break missingId;
      }

      // Every argument is non-null here because each lookup above either succeeded or broke out of
      // the block.
      return new DialogCountBinding((LinearLayout) rootView, btnMorePhoto, etQty, spUnit,
          tvCountHint, tvPhotoCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
