/*
 * Binds the activity_count_status layout to typed fields. inflate builds the view tree and passes
 * it to bind. bind looks up seven required child views by id and gives them, with the LinearLayout
 * root, to the private constructor. Instances come only from these static methods, so every public
 * field is set once and is non-null afterwards. A tree that lacks any listed id makes bind throw a
 * NullPointerException naming that id.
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

public final class ActivityCountStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final MaterialButton btnResetAll;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvHead;

  @NonNull
  public final TextView tvStat;

  private ActivityCountStatusBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnRefresh, @NonNull MaterialButton btnResetAll,
      @NonNull ProgressBar progress, @NonNull RecyclerView rv, @NonNull TextView tvEmpty,
      @NonNull TextView tvHead, @NonNull TextView tvStat) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.btnResetAll = btnResetAll;
    this.progress = progress;
    this.rv = rv;
    this.tvEmpty = tvEmpty;
    this.tvHead = tvHead;
    this.tvStat = tvStat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCountStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCountStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the root is added by hand afterwards. Passing
    // parent still lets the inflater build layout params for the root from it. When attachToParent
    // is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.activity_count_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCountStatusBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that after any break it still holds the id of
    // the lookup that failed. Each step assigns it before searching, so it is always set when read
    // below.
    int id;
    missingId: {
      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnResetAll;
      MaterialButton btnResetAll = ViewBindings.findChildViewById(rootView, id);
      if (btnResetAll == null) {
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

      id = R.id.tvStat;
      TextView tvStat = ViewBindings.findChildViewById(rootView, id);
      if (tvStat == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The cast requires the layout's root to be a
      // LinearLayout, otherwise it throws ClassCastException.
      return new ActivityCountStatusBinding((LinearLayout) rootView, btnRefresh, btnResetAll,
          progress, rv, tvEmpty, tvHead, tvStat);
    }
    // Example: if btnRefresh is found but btnResetAll is not, the break leaves id =
    // R.id.btnResetAll. The message then ends with its resource name in package:type/entry form,
    // such as com.belrozo.ganhuo:id/btnResetAll.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
