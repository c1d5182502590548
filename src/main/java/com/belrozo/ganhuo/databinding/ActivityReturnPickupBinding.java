/*
 * Binds the twelve named child views of the activity_return_pickup layout to public final fields
 * on one object, with a LinearLayout as root. A caller gets an instance from inflate, which
 * inflates the layout and delegates to bind, or from bind directly on an existing root. The
 * lookups run in the order the fields are declared. The first one that returns null stops the
 * search and ends in an exception, so a partially bound object is never produced.
 */
package com.belrozo.ganhuo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityReturnPickupBinding implements ViewBinding {
  /**
   * Only readable through getRoot; it is the same view that bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCall;

  @NonNull
  public final MaterialButton btnComplete;

  @NonNull
  public final MaterialButton btnNav;

  @NonNull
  public final MaterialButton btnPhoto;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final RadioButton rbDamaged;

  @NonNull
  public final RadioButton rbGood;

  @NonNull
  public final RadioGroup rgCondition;

  @NonNull
  public final RecyclerView rvLines;

  @NonNull
  public final TextView tvHead;

  @NonNull
  public final TextView tvPhotoHint;

  @NonNull
  public final TextView tvSub;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * is non-null.
   */
  private ActivityReturnPickupBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCall, @NonNull MaterialButton btnComplete,
      @NonNull MaterialButton btnNav, @NonNull MaterialButton btnPhoto,
      @NonNull ImageView ivPhoto, @NonNull RadioButton rbDamaged, @NonNull RadioButton rbGood,
      @NonNull RadioGroup rgCondition, @NonNull RecyclerView rvLines, @NonNull TextView tvHead,
      @NonNull TextView tvPhotoHint, @NonNull TextView tvSub) {
    this.rootView = rootView;
    this.btnCall = btnCall;
    this.btnComplete = btnComplete;
    this.btnNav = btnNav;
    this.btnPhoto = btnPhoto;
    this.ivPhoto = ivPhoto;
    this.rbDamaged = rbDamaged;
    this.rbGood = rbGood;
    this.rgCondition = rgCondition;
    this.rvLines = rvLines;
    this.tvHead = tvHead;
    this.tvPhotoHint = tvPhotoHint;
    this.tvSub = tvSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReturnPickupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and does not attach, so the returned root has no parent until a caller adds
    // getRoot() to some container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReturnPickupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_return_pickup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Uses a labeled block: each failed lookup breaks out with id set to the view it was looking
   * for. Control falls through to the return only after all twelve lookups succeed.
   */
  @NonNull
  public static ActivityReturnPickupBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnCall;
      MaterialButton btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btnComplete;
      MaterialButton btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      id = R.id.btnNav;
      MaterialButton btnNav = ViewBindings.findChildViewById(rootView, id);
      if (btnNav == null) {
        break missingId;
      }

      id = R.id.btnPhoto;
      MaterialButton btnPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoto == null) {
        break missingId;
      }

      id = R.id.ivPhoto;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.rbDamaged;
      RadioButton rbDamaged = ViewBindings.findChildViewById(rootView, id);
      if (rbDamaged == null) {
        break missingId;
      }

      id = R.id.rbGood;
      RadioButton rbGood = ViewBindings.findChildViewById(rootView, id);
      if (rbGood == null) {
        break missingId;
      }

      // rgCondition is looked up independently of rbDamaged and rbGood; the binding does not check
      // that the two RadioButtons sit inside that RadioGroup.
      id = R.id.rgCondition;
      RadioGroup rgCondition = ViewBindings.findChildViewById(rootView, id);
      if (rgCondition == null) {
        break missingId;
      }

      id = R.id.rvLines;
      RecyclerView rvLines = ViewBindings.findChildViewById(rootView, id);
      if (rvLines == null) {
        break missingId;
      }

      id = R.id.tvHead;
      TextView tvHead = ViewBindings.findChildViewById(rootView, id);
      if (tvHead == null) {
        break missingId;
      }

      id = R.id.tvPhotoHint;
      TextView tvPhotoHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoHint == null) {
        break missingId;
      }

      id = R.id.tvSub;
      TextView tvSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSub == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, even when all twelve
      // ids were found.
      return new ActivityReturnPickupBinding((LinearLayout) rootView, btnCall, btnComplete, btnNav,
          btnPhoto, ivPhoto, rbDamaged, rbGood, rgCondition, rvLines, tvHead, tvPhotoHint, tvSub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the full resource name from getResourceName, in package:id/tvSub form,
    // rather than the raw integer id, so the missing view can be traced to its entry in the layout
    // XML.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
