/*
 * Collects the five TextViews of the dialog_update_available layout, whose root is a LinearLayout,
 * into one object. Instances come from bind, either directly on an existing view or through
 * inflate, which inflates the layout first. bind checks each id in turn and throws with the
 * resource name of the first one missing.
 */
package com.belrozo.ganhuo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;

public final class DialogUpdateAvailableBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like the other four fields, this is typed as TextView. If the view found under its id is of
   * another type, the assignment in bind fails with ClassCastException instead of returning null.
   */
  @NonNull
  public final TextView btnUpdateLater;

  @NonNull
  public final TextView btnUpdateNow;

  @NonNull
  public final TextView updateMessage;

  @NonNull
  public final TextView updateTitle;

  @NonNull
  public final TextView updateVersion;

  private DialogUpdateAvailableBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnUpdateLater, @NonNull TextView btnUpdateNow,
      @NonNull TextView updateMessage, @NonNull TextView updateTitle,
      @NonNull TextView updateVersion) {
    this.rootView = rootView;
    this.btnUpdateLater = btnUpdateLater;
    this.btnUpdateNow = btnUpdateNow;
    this.updateMessage = updateMessage;
    this.updateTitle = updateTitle;
    this.updateVersion = updateVersion;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower LinearLayout return type, so callers need no
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateAvailableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateAvailableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; attachToParent only decides whether the root is added to
    // parent afterwards, and parent must be non-null in that case.
    View root = inflater.inflate(R.layout.dialog_update_available, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateAvailableBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnUpdateLater;
      TextView btnUpdateLater = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateLater == null) {
        break missingId;
      }

      id = R.id.btnUpdateNow;
      TextView btnUpdateNow = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateNow == null) {
        break missingId;
      }

      id = R.id.updateMessage;
      TextView updateMessage = ViewBindings.findChildViewById(rootView, id);
      if (updateMessage == null) {
        break missingId;
      }

      id = R.id.updateTitle;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      id = R.id.updateVersion;
      TextView updateVersion = ViewBindings.findChildViewById(rootView, id);
      if (updateVersion == null) {
        break missingId;
      }

      return new DialogUpdateAvailableBinding((LinearLayout) rootView, btnUpdateLater,
          btnUpdateNow, updateMessage, updateTitle, updateVersion);
    }
    // Reached when one of the five checks breaks out; getResourceName turns the integer in id into
    // a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
