/*
 * Binds the activity_login layout, whose root is a ScrollView rather than a LinearLayout, to a
 * login button, two TextInputEditText fields and an error TextView. inflate builds the tree and
 * passes it to bind. bind requires all four ids and throws a NullPointerException naming the first
 * one it cannot find, checking btnLogin, etPass, etUser, then tvErr.
 */
package com.belrozo.ganhuo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText etPass;

  @NonNull
  public final TextInputEditText etUser;

  @NonNull
  public final TextView tvErr;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull TextInputEditText etPass, @NonNull TextInputEditText etUser,
      @NonNull TextView tvErr) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.etPass = etPass;
    this.etUser = etUser;
    this.tvErr = tvErr;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent with no attaching, so the ScrollView root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done manually after inflation, and only when requested; parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it names the view that was not found.
    int id;
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.etPass;
      TextInputEditText etPass = ViewBindings.findChildViewById(rootView, id);
      if (etPass == null) {
        break missingId;
      }

      id = R.id.etUser;
      TextInputEditText etUser = ViewBindings.findChildViewById(rootView, id);
      if (etUser == null) {
        break missingId;
      }

      id = R.id.tvErr;
      TextView tvErr = ViewBindings.findChildViewById(rootView, id);
      if (tvErr == null) {
        break missingId;
      }

      // All four views are present. The cast requires a ScrollView root, matching the narrowed
      // return type of getRoot.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, etPass, etUser, tvErr);
    }
    // Example: a layout lacking etUser leaves id = R.id.etUser, so the message ends with that id's
    // resource name, such as com.belrozo.ganhuo:id/etUser.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
