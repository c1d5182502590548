/*
 * Gives typed access to the views of the activity_progress layout, whose root must be a
 * LinearLayout. Both inflate methods end in bind, and bind can also be called on a view inflated
 * elsewhere. bind looks up the five required ids in a fixed order. It constructs the object only
 * when all five are found, so every public field is non-null once an instance exists.
 */
package com.belrozo.ganhuo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvHead;

  private ActivityProgressBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnRefresh,
      @NonNull ProgressBar progress, @NonNull RecyclerView rv, @NonNull TextView tvEmpty,
      @NonNull TextView tvHead) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.progress = progress;
    this.rv = rv;
    this.tvEmpty = tvEmpty;
    this.tvHead = tvHead;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root, so bind below
    // gets that root rather than parent. parent still supplies layout params, and it must be
    // non-null when attachToParent is true or addView throws.
    View root = inflater.inflate(R.layout.activity_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProgressBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvHead;
      TextView tvHead = ViewBindings.findChildViewById(rootView, id);
      if (tvHead == null) {
        break missingId;
      }

      return new ActivityProgressBinding((LinearLayout) rootView, btnRefresh, progress, rv,
          tvEmpty, tvHead);
    }
    // Reached only through a break, with id still holding the first id not found. For example, if
    // tvEmpty is absent, the btnRefresh, progress and rv checks have passed and the message names
    // the tvEmpty resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
