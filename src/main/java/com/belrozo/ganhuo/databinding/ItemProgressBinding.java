/*
 * Binds the item_progress card layout, whose six text views cover customer, load, meta, pick,
 * status and unload. inflate creates the layout and delegates to bind; bind can also attach to a
 * root inflated some other way. Each view is looked up in a fixed order and the first absent one
 * stops the process with an exception, so every public field is non-null in any instance that
 * exists. Fields are final and assigned once in the private constructor.
 */
package com.belrozo.ganhuo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemProgressBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvCustomer;

  @NonNull
  public final TextView tvLoad;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvPick;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvUnload;

  private ItemProgressBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvCustomer,
      @NonNull TextView tvLoad, @NonNull TextView tvMeta, @NonNull TextView tvPick,
      @NonNull TextView tvStatus, @NonNull TextView tvUnload) {
    this.rootView = rootView;
    this.tvCustomer = tvCustomer;
    this.tvLoad = tvLoad;
    this.tvMeta = tvMeta;
    this.tvPick = tvPick;
    this.tvStatus = tvStatus;
    this.tvUnload = tvUnload;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout params are not derived from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params here but the view is not added yet; that depends on
    // attachToParent.
    View root = inflater.inflate(R.layout.item_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProgressBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run customer, load, meta, pick, status, unload; a break leaves id at the first
    // failure, so if tvPick is missing the message names R.id.tvPick and tvStatus and tvUnload are
    // not searched.
    missingId: {
      id = R.id.tvCustomer;
      TextView tvCustomer = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomer == null) {
        break missingId;
      }

      id = R.id.tvLoad;
      TextView tvLoad = ViewBindings.findChildViewById(rootView, id);
      if (tvLoad == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvPick;
      TextView tvPick = ViewBindings.findChildViewById(rootView, id);
      if (tvPick == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvUnload;
      TextView tvUnload = ViewBindings.findChildViewById(rootView, id);
      if (tvUnload == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null views.
      return new ItemProgressBinding((MaterialCardView) rootView, tvCustomer, tvLoad, tvMeta,
          tvPick, tvStatus, tvUnload);
    }
    // getResourceName turns the ID into its readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
