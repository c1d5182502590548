/*
 * Gives typed access to the views of the activity_delivery_detail layout: four MaterialButtons,
 * two RecyclerViews and three TextViews under a LinearLayout root. Callers get an instance either
 * through inflate, which builds the tree and delegates to bind, or by calling bind directly on an
 * existing tree. bind resolves the nine ids in a fixed order and constructs the object only when
 * all are present. Otherwise it throws before any instance exists.
 */
package com.belrozo.ganhuo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityDeliveryDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAction;

  @NonNull
  public final MaterialButton btnCall;

  @NonNull
  public final MaterialButton btnNav;

  @NonNull
  public final MaterialButton btnToggleLines;

  @NonNull
  public final RecyclerView rvLines;

  @NonNull
  public final RecyclerView rvMarks;

  @NonNull
  public final TextView tvHead;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvSub;

  /**
   * Private, so every instance comes from bind and has all nine fields non-null. The arguments are
   * stored unchanged, so the fields point at the live views in the tree.
   */
  private ActivityDeliveryDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAction, @NonNull MaterialButton btnCall,
      @NonNull MaterialButton btnNav, @NonNull MaterialButton btnToggleLines,
      @NonNull RecyclerView rvLines, @NonNull RecyclerView rvMarks, @NonNull TextView tvHead,
      @NonNull TextView tvProgress, @NonNull TextView tvSub) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnCall = btnCall;
    this.btnNav = btnNav;
    this.btnToggleLines = btnToggleLines;
    this.rvLines = rvLines;
    this.rvMarks = rvMarks;
    this.tvHead = tvHead;
    this.tvProgress = tvProgress;
    this.tvSub = tvSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeliveryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument overload with a null parent and no attaching. The returned
    // root is not part of any hierarchy yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeliveryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_delivery_detail, parent, false);
    // The root is added to parent only after inflation has finished. A true attachToParent with a
    // null parent fails here with a NullPointerException, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeliveryDetailBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup follows the same pattern: set id, search under rootView, and break out of the
    // block on null. The first missing view in this order is the one reported, even if later ones
    // are missing too.
    missingId: {
      id = R.id.btnAction;
      MaterialButton btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btnCall;
      MaterialButton btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btnNav;
      MaterialButton btnNav = ViewBindings.findChildViewById(rootView, id);
      if (btnNav == null) {
        break missingId;
      }

      id = R.id.btnToggleLines;
      MaterialButton btnToggleLines = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleLines == null) {
        break missingId;
      }

      id = R.id.rvLines;
      RecyclerView rvLines = ViewBindings.findChildViewById(rootView, id);
      if (rvLines == null) {
        break missingId;
      }

      id = R.id.rvMarks;
      RecyclerView rvMarks = ViewBindings.findChildViewById(rootView, id);
      if (rvMarks == null) {
        break missingId;
      }

      id = R.id.tvHead;
      TextView tvHead = ViewBindings.findChildViewById(rootView, id);
      if (tvHead == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvSub;
      TextView tvSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSub == null) {
        break missingId;
      }

      // All nine views were found. The LinearLayout cast is the remaining requirement on the tree
      // passed in.
      return new ActivityDeliveryDetailBinding((LinearLayout) rootView, btnAction, btnCall, btnNav,
          btnToggleLines, rvLines, rvMarks, tvHead, tvProgress, tvSub);
    }
    // Turns the failing numeric id into its resource name so the exception names the view. For
    // example, if only rvMarks is absent, the message ends in :id/rvMarks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
