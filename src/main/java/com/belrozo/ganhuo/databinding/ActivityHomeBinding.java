/*
 * Binds the activity_home layout, which has twenty required views under a LinearLayout root. These
 * are a BottomNavigationView, nine MaterialButtons, a TabLayout, a ScrollView, a ProgressBar, a
 * nested LinearLayout, a RecyclerView, four TextViews and a WebView. inflate creates the tree and
 * calls bind. bind finds every view by id in a fixed order and calls the private constructor only
 * if none is missing; otherwise it throws a NullPointerException carrying the missing id's
 * resource name. All fields are final and required, so once an instance exists, any of them can be
 * read without null checks.
 */
package com.belrozo.ganhuo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belrozo.ganhuo.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final MaterialButton btnHeaderMine;

  @NonNull
  public final MaterialButton btnMineAccounts;

  @NonNull
  public final MaterialButton btnMineBackup;

  @NonNull
  public final MaterialButton btnMineCount;

  @NonNull
  public final MaterialButton btnMineDatabase;

  @NonNull
  public final MaterialButton btnMineLogout;

  @NonNull
  public final MaterialButton btnMineProgress;

  @NonNull
  public final MaterialButton btnMineUpdate;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final TabLayout fieldTabs;

  /**
   * Typed as ScrollView. If the layout declares another class under this id, bind fails with a
   * ClassCastException at the assignment rather than returning null.
   */
  @NonNull
  public final ScrollView panelMine;

  @NonNull
  public final ProgressBar progress;

  /**
   * A second LinearLayout distinct from the private root. It is found by its own id like any other
   * descendant, and it is not the view returned by getRoot.
   */
  @NonNull
  public final LinearLayout rowMineRoles;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvMineAccount;

  @NonNull
  public final TextView tvMineName;

  @NonNull
  public final TextView tvTitle;

  /**
   * Bound like every other view. This class does no WebView configuration, such as settings or
   * loading content, so that is left to the code holding the binding.
   */
  @NonNull
  public final WebView webBusiness;

  /**
   * Parameters come in the same alphabetical-by-name order used in bind. Several share a type
   * (nine MaterialButtons, four TextViews), so swapping two same-typed arguments would compile and
   * silently attach the wrong views to fields.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull MaterialButton btnHeaderMine,
      @NonNull MaterialButton btnMineAccounts, @NonNull MaterialButton btnMineBackup,
      @NonNull MaterialButton btnMineCount, @NonNull MaterialButton btnMineDatabase,
      @NonNull MaterialButton btnMineLogout, @NonNull MaterialButton btnMineProgress,
      @NonNull MaterialButton btnMineUpdate, @NonNull MaterialButton btnRefresh,
      @NonNull TabLayout fieldTabs, @NonNull ScrollView panelMine, @NonNull ProgressBar progress,
      @NonNull LinearLayout rowMineRoles, @NonNull RecyclerView rv, @NonNull TextView tvEmpty,
      @NonNull TextView tvMineAccount, @NonNull TextView tvMineName, @NonNull TextView tvTitle,
      @NonNull WebView webBusiness) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnHeaderMine = btnHeaderMine;
    this.btnMineAccounts = btnMineAccounts;
    this.btnMineBackup = btnMineBackup;
    this.btnMineCount = btnMineCount;
    this.btnMineDatabase = btnMineDatabase;
    this.btnMineLogout = btnMineLogout;
    this.btnMineProgress = btnMineProgress;
    this.btnMineUpdate = btnMineUpdate;
    this.btnRefresh = btnRefresh;
    this.fieldTabs = fieldTabs;
    this.panelMine = panelMine;
    this.progress = progress;
    this.rowMineRoles = rowMineRoles;
    this.rv = rv;
    this.tvEmpty = tvEmpty;
    this.tvMineAccount = tvMineAccount;
    this.tvMineName = tvMineName;
    this.tvTitle = tvTitle;
    this.webBusiness = webBusiness;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching. The caller must place getRoot() into a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; it is attached by hand only when attachToParent is
    // true, which then requires a non-null parent. The parent, when given, is still passed so the
    // root receives layout params matching that container.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so the id of the failed lookup survives the break. Every path
    // into a break assigns it first.
    int id;
    // Twenty sequential lookups. The first null ends the block, so a layout missing, say, both
    // fieldTabs and tvTitle reports only fieldTabs, since it comes earlier.
    missingId: {
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnHeaderMine;
      MaterialButton btnHeaderMine = ViewBindings.findChildViewById(rootView, id);
      if (btnHeaderMine == null) {
        break missingId;
      }

      id = R.id.btnMineAccounts;
      MaterialButton btnMineAccounts = ViewBindings.findChildViewById(rootView, id);
      if (btnMineAccounts == null) {
        break missingId;
      }

      id = R.id.btnMineBackup;
      MaterialButton btnMineBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnMineBackup == null) {
        break missingId;
      }

      id = R.id.btnMineCount;
      MaterialButton btnMineCount = ViewBindings.findChildViewById(rootView, id);
      if (btnMineCount == null) {
        break missingId;
      }

      id = R.id.btnMineDatabase;
      MaterialButton btnMineDatabase = ViewBindings.findChildViewById(rootView, id);
      if (btnMineDatabase == null) {
        break missingId;
      }

      id = R.id.btnMineLogout;
      MaterialButton btnMineLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnMineLogout == null) {
        break missingId;
      }

      id = R.id.btnMineProgress;
      MaterialButton btnMineProgress = ViewBindings.findChildViewById(rootView, id);
      if (btnMineProgress == null) {
        break missingId;
      }

      id = R.id.btnMineUpdate;
      MaterialButton btnMineUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnMineUpdate == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.fieldTabs;
      TabLayout fieldTabs = ViewBindings.findChildViewById(rootView, id);
      if (fieldTabs == null) {
        break missingId;
      }

      id = R.id.panelMine;
      ScrollView panelMine = ViewBindings.findChildViewById(rootView, id);
      if (panelMine == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rowMineRoles;
      LinearLayout rowMineRoles = ViewBindings.findChildViewById(rootView, id);
      if (rowMineRoles == null) {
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

      id = R.id.tvMineAccount;
      TextView tvMineAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvMineAccount == null) {
        break missingId;
      }

      id = R.id.tvMineName;
      TextView tvMineName = ViewBindings.findChildViewById(rootView, id);
      if (tvMineName == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.webBusiness;
      WebView webBusiness = ViewBindings.findChildViewById(rootView, id);
      if (webBusiness == null) {
        break missingId;
      }

      // Reached only when all twenty lookups returned views. The cast needs the root of
      // activity_home to be a LinearLayout.
      return new ActivityHomeBinding((LinearLayout) rootView, bottomNav, btnHeaderMine,
          btnMineAccounts, btnMineBackup, btnMineCount, btnMineDatabase, btnMineLogout,
          btnMineProgress, btnMineUpdate, btnRefresh, fieldTabs, panelMine, progress, rowMineRoles,
          rv, tvEmpty, tvMineAccount, tvMineName, tvTitle, webBusiness);
    }
    // Maps the numeric id back to a readable resource name so the exception text identifies which
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
