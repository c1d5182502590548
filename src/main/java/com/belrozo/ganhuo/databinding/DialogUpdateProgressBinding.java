/*
 * Binds the dialog_update_progress layout, a LinearLayout root with three TextViews and one
 * ProgressBar, to public final fields. inflate produces the view tree and hands its root to bind.
 * bind resolves the four ids in declaration order and either returns a fully populated instance or
 * throws a NullPointerException naming the first id it could not find.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;

public final class DialogUpdateProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView updateHint;

  @NonNull
  public final TextView updatePercent;

  /**
   * The one non-TextView field in this binding; it is looked up third, after updateHint and
   * updatePercent.
   */
  @NonNull
  public final ProgressBar updateProgress;

  @NonNull
  public final TextView updateStatus;

  private DialogUpdateProgressBinding(@NonNull LinearLayout rootView,
      @NonNull TextView updateHint, @NonNull TextView updatePercent,
      @NonNull ProgressBar updateProgress, @NonNull TextView updateStatus) {
    this.rootView = rootView;
    this.updateHint = updateHint;
    this.updatePercent = updatePercent;
    this.updateProgress = updateProgress;
    this.updateStatus = updateStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Unlike the single-argument overload, this one lets a parent supply layout params during
   * inflation.
   */
  @NonNull
  public static DialogUpdateProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_update_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateProgressBinding bind(@NonNull View rootView) {
    int id;
    // The label lets any failed lookup jump straight to the error path. For example, a missing
    // updatePercent leaves id equal to R.id.updatePercent and skips the ProgressBar and
    // updateStatus lookups.
    missingId: {
      id = R.id.updateHint;
      TextView updateHint = ViewBindings.findChildViewById(rootView, id);
      if (updateHint == null) {
        break missingId;
      }

      id = R.id.updatePercent;
      TextView updatePercent = ViewBindings.findChildViewById(rootView, id);
      if (updatePercent == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      return new DialogUpdateProgressBinding((LinearLayout) rootView, updateHint, updatePercent,
          updateProgress, updateStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, an unchecked exception, so callers of bind and inflate need
    // no throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
