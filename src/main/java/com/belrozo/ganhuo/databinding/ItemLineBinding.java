/*
 * Gives typed access to the item_line layout, a MaterialCardView root holding three
 * MaterialButtons, an ImageView, a LinearLayout and three TextViews. Callers obtain an instance
 * through inflate, which inflates the layout and then calls bind, or through bind on an already
 * inflated root. bind looks up the eight ids in declaration order and returns an instance only
 * when every lookup succeeds. Otherwise it throws, naming the first missing id.
 */
package com.belrozo.ganhuo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemLineBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final MaterialButton btnShortage;

  @NonNull
  public final MaterialButton btnUndo;

  @NonNull
  public final ImageView ivThumb;

  /**
   * A container view rather than a control; it is bound like the others, so it must carry its own
   * id in the layout.
   */
  @NonNull
  public final LinearLayout rowActions;

  @NonNull
  public final TextView tvFlag;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvQty;

  private ItemLineBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnOk,
      @NonNull MaterialButton btnShortage, @NonNull MaterialButton btnUndo,
      @NonNull ImageView ivThumb, @NonNull LinearLayout rowActions, @NonNull TextView tvFlag,
      @NonNull TextView tvName, @NonNull TextView tvQty) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.btnShortage = btnShortage;
    this.btnUndo = btnUndo;
    this.ivThumb = ivThumb;
    this.rowActions = rowActions;
    this.tvFlag = tvFlag;
    this.tvName = tvName;
    this.tvQty = tvQty;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLineBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attaching, so the returned root starts detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A view is accepted as soon as findChildViewById returns it; only the id and the declared field
   * type are checked, not where in the tree it sits.
   */
  @NonNull
  public static ItemLineBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnOk;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.btnShortage;
      MaterialButton btnShortage = ViewBindings.findChildViewById(rootView, id);
      if (btnShortage == null) {
        break missingId;
      }

      id = R.id.btnUndo;
      MaterialButton btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.ivThumb;
      ImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivThumb == null) {
        break missingId;
      }

      id = R.id.rowActions;
      LinearLayout rowActions = ViewBindings.findChildViewById(rootView, id);
      if (rowActions == null) {
        break missingId;
      }

      // From here on the lookups are TextViews; a missing tvFlag stops the search before tvName
      // and tvQty are tried.
      id = R.id.tvFlag;
      TextView tvFlag = ViewBindings.findChildViewById(rootView, id);
      if (tvFlag == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvQty;
      TextView tvQty = ViewBindings.findChildViewById(rootView, id);
      if (tvQty == null) {
        break missingId;
      }

      return new ItemLineBinding((MaterialCardView) rootView, btnOk, btnShortage, btnUndo, ivThumb,
          rowActions, tvFlag, tvName, tvQty);
    }
    // id still holds the failed lookup's value, so getResourceName yields the matching entry. With
    // only tvQty missing, all seven earlier checks pass and the message names tvQty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
