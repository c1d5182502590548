/*
 * Gives typed, non-null access to the three text views inside the item_mark card layout. inflate
 * builds the layout and passes its root to bind, or a caller hands an existing root straight to
 * bind. bind resolves every child by ID before constructing, so an instance exists only when all
 * views were found.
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

public final class ItemMarkBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvMark;

  @NonNull
  public final TextView tvMarkFlag;

  @NonNull
  public final TextView tvMarkSub;

  private ItemMarkBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvMark,
      @NonNull TextView tvMarkFlag, @NonNull TextView tvMarkSub) {
    this.rootView = rootView;
    this.tvMark = tvMark;
    this.tvMarkFlag = tvMarkFlag;
    this.tvMarkSub = tvMarkSub;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given with attach false so its layout params shape the root, while adding it
    // is left to the explicit step below.
    View root = inflater.inflate(R.layout.item_mark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMarkBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out with id still set to the missing view, e.g. a missing
    // tvMarkFlag leaves id as R.id.tvMarkFlag and tvMarkSub is never searched.
    missingId: {
      id = R.id.tvMark;
      TextView tvMark = ViewBindings.findChildViewById(rootView, id);
      if (tvMark == null) {
        break missingId;
      }

      id = R.id.tvMarkFlag;
      TextView tvMarkFlag = ViewBindings.findChildViewById(rootView, id);
      if (tvMarkFlag == null) {
        break missingId;
      }

      id = R.id.tvMarkSub;
      TextView tvMarkSub = ViewBindings.findChildViewById(rootView, id);
      if (tvMarkSub == null) {
        break missingId;
      }

      return new ItemMarkBinding((MaterialCardView) rootView, tvMark, tvMarkFlag, tvMarkSub);
    }
    // The resource name, not the raw integer, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
