/*
 * Binds the item_count_status layout, whose root is a MaterialCardView, to a MaterialButton and
 * two TextViews held in public final fields. inflate creates the view tree and passes it to bind,
 * which looks up the three ids in order and builds the instance only when all are present.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ItemCountStatusBinding implements ViewBinding {
  /**
   * Typed as MaterialCardView, and getRoot returns that type, because bind casts the root it
   * receives.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnAction;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  private ItemCountStatusBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnAction, @NonNull TextView tvMeta, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCountStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCountStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; with attachToParent true it must
    // be non-null for the addView call.
    View root = inflater.inflate(R.layout.item_count_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCountStatusBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnAction;
      MaterialButton btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The cast requires the bound root itself to be a MaterialCardView; any other root type
      // throws ClassCastException after the three lookups succeed.
      return new ItemCountStatusBinding((MaterialCardView) rootView, btnAction, tvMeta, tvName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
