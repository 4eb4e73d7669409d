/*
 * Binds R.layout.layout_app_list, whose root is a CoordinatorLayout, to typed fields. One of these
 * fields is itself a binding for an included placeholder layout rather than a bare view. bind
 * first locates the view with id app_placeholder and hands it to LayoutAppPlaceholderBinding.bind,
 * then looks up seven more ids in order. Any failure ends in NullPointerException naming the
 * missing id. A successful bind here therefore also guarantees that the placeholder's own child
 * views exist.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAppListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * A nested binding rather than a View: its getRoot is the view under app_placeholder, and its
   * own fields reach the views inside it.
   */
  @NonNull
  public final LayoutAppPlaceholderBinding appPlaceholder;

  @NonNull
  public final AppBarLayout appbar;

  /**
   * The view under R.id.list must be a FastScrollRecyclerView, or bind's cast fails with
   * ClassCastException.
   */
  @NonNull
  public final FastScrollRecyclerView list;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextInputEditText search;

  @NonNull
  public final LinearLayout searchLayout;

  @NonNull
  public final Chip showSystemApps;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, after every lookup and the nested bind have
   * succeeded.
   */
  private LayoutAppListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LayoutAppPlaceholderBinding appPlaceholder, @NonNull AppBarLayout appbar,
      @NonNull FastScrollRecyclerView list, @NonNull LinearLayout loading,
      @NonNull TextInputEditText search, @NonNull LinearLayout searchLayout,
      @NonNull Chip showSystemApps, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appPlaceholder = appPlaceholder;
    this.appbar = appbar;
    this.list = list;
    this.loading = loading;
    this.search = search;
    this.searchLayout = searchLayout;
    this.showSystemApps = showSystemApps;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated CoordinatorLayout, not parent, is returned.
    // Attaching is then done by addView, which requires a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.layout_app_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppListBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.app_placeholder;
      // Kept as a plain View; the cast to LinearLayout happens inside
      // LayoutAppPlaceholderBinding.bind.
      View appPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (appPlaceholder == null) {
        break missingId;
      }
      // Runs before appbar is looked up. A placeholder missing empty_message or open_settings
      // therefore throws from the nested bind with that inner id, even if views later in this
      // method are also absent.
      LayoutAppPlaceholderBinding binding_appPlaceholder = LayoutAppPlaceholderBinding.bind(appPlaceholder);

      id = R.id.appbar;
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.list;
      // A found view of another class throws ClassCastException here instead of the missing-id
      // message.
      FastScrollRecyclerView list = (FastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputEditText search = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.search_layout;
      LinearLayout searchLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.show_system_apps;
      Chip showSystemApps = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (showSystemApps == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eight lookups and the nested bind succeeded. The cast assumes a
      // CoordinatorLayout root.
      return new LayoutAppListBinding((CoordinatorLayout) rootView, binding_appPlaceholder, appbar,
          list, loading, search, searchLayout, showSystemApps, toolbar);
    }
    // Example: if search is absent, id holds R.id.search and the lookups of search_layout,
    // show_system_apps and toolbar are skipped. The message then ends in a name of the form
    // package:id/search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
