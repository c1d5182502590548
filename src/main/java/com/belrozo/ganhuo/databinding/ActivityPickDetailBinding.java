/*
 * Binds the activity_pick_detail layout: one MaterialButton, one RecyclerView and three TextViews
 * under a LinearLayout root. inflate creates the tree and calls bind, which looks up the five ids
 * in turn and builds the binding only if every one is found. A missing view ends the lookups early
 * and produces a NullPointerException naming it. The fields are final and set only by the private
 * constructor.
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

public final class ActivityPickDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnFinish;

  @NonNull
  public final RecyclerView rvLines;

  @NonNull
  public final TextView tvHead;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvSub;

  private ActivityPickDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnFinish, @NonNull RecyclerView rvLines, @NonNull TextView tvHead,
      @NonNull TextView tvProgress, @NonNull TextView tvSub) {
    this.rootView = rootView;
    this.btnFinish = btnFinish;
    this.rvLines = rvLines;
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
  public static ActivityPickDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPickDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation; adding to it happens below, and
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_pick_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPickDetailBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order btnFinish, rvLines, tvHead, tvProgress, tvSub. The first null
    // breaks out with id still set to that view's id.
    missingId: {
      id = R.id.btnFinish;
      MaterialButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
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

      // All five views were found. The root must be a LinearLayout for this cast to succeed.
      return new ActivityPickDetailBinding((LinearLayout) rootView, btnFinish, rvLines, tvHead,
          tvProgress, tvSub);
    }
    // Example: if tvProgress is absent but the earlier three are found, id = R.id.tvProgress here.
    // The message ends with its resource name, such as com.belrozo.ganhuo:id/tvProgress, and tvSub
    // is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
