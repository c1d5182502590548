/*
 * Wraps the item_order card layout, exposing its customer, meta and status text views as final
 * fields. Both inflate overloads create the view tree and pass its root to bind, which can also be
 * used alone on a root inflated elsewhere. bind checks each child in turn and throws on the first
 * one missing, so a constructed binding never holds a null view.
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

public final class ItemOrderBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvCustomer;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvStatus;

  private ItemOrderBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvCustomer,
      @NonNull TextView tvMeta, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.tvCustomer = tvCustomer;
    this.tvMeta = tvMeta;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching keeps parent-derived layout params; attaching
    // happens only if the flag asks for it.
    View root = inflater.inflate(R.layout.item_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the constructor; id keeps the ID that failed, e.g.
    // R.id.tvMeta when tvCustomer was found but tvMeta was not.
    missingId: {
      id = R.id.tvCustomer;
      TextView tvCustomer = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomer == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ItemOrderBinding((MaterialCardView) rootView, tvCustomer, tvMeta, tvStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
