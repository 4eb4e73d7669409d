/*
 * Gives typed access to the views of the layout_apps screen. Its CoordinatorLayout root holds an
 * app bar with a toolbar, a search field, five Chip views, a ChipGroup, a fast-scrolling list, a
 * loading container and an included placeholder layout. bind resolves twelve required ids in a
 * fixed order and wraps the included placeholder in its own LayoutAppPlaceholderBinding. The first
 * id whose view is missing is named in a NullPointerException, and the ids after it are not tried.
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
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAppsBinding implements ViewBinding {
    /**
     * Nested binding for the included placeholder layout rather than a plain View; the
     * placeholder's inner views are reached through this object.
     */
    public final LayoutAppPlaceholderBinding appPlaceholder;
    public final Chip appProxyModeBypass;
    public final Chip appProxyModeDisable;
    public final Chip appProxyModeOn;
    public final AppBarLayout appbar;
    public final Chip autoSelectProxyApps;
    public final ChipGroup bypassGroup;
    public final FastScrollRecyclerView list;
    public final LinearLayout loading;
    public final TextInputEditText search;
    public final Chip showSystemApps;
    /**
     * No public field refers to the root here, so getRoot is the only way to reach the
     * CoordinatorLayout.
     */
    private final CoordinatorLayout rootView;
    public final MaterialToolbar toolbar;

    private LayoutAppsBinding(@NonNull CoordinatorLayout rootView, @NonNull LayoutAppPlaceholderBinding appPlaceholder, @NonNull Chip appProxyModeBypass, @NonNull Chip appProxyModeDisable, @NonNull Chip appProxyModeOn, @NonNull AppBarLayout appbar, @NonNull Chip autoSelectProxyApps, @NonNull ChipGroup bypassGroup, @NonNull FastScrollRecyclerView list, @NonNull LinearLayout loading, @NonNull TextInputEditText search, @NonNull Chip showSystemApps, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.appPlaceholder = appPlaceholder;
        this.appProxyModeBypass = appProxyModeBypass;
        this.appProxyModeDisable = appProxyModeDisable;
        this.appProxyModeOn = appProxyModeOn;
        this.appbar = appbar;
        this.autoSelectProxyApps = autoSelectProxyApps;
        this.bypassGroup = bypassGroup;
        this.list = list;
        this.loading = loading;
        this.search = search;
        this.showSystemApps = showSystemApps;
        this.toolbar = toolbar;
    }

    /**
     * The root is not cast until every lookup has succeeded. A root of the wrong type therefore
     * only fails, with ClassCastException, after all twelve ids were found.
     */
    public static LayoutAppsBinding bind(@NonNull View rootView) {
        
        int id;
        // Each successful lookup goes one level deeper, and any null skips the rest while leaving
        // id at the failing id for the message below. For example, if bypassGroup is absent, id
        // ends as R.id.bypassGroup, and list, loading, search, show_system_apps and toolbar are
        // never queried.
        missingId: {
            id = R.id.app_placeholder;
            View appPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (appPlaceholder != null) {
                // The placeholder view is passed to its own binding's bind before any chip is
                // looked up. That nested bind therefore runs even when a later id in this layout
                // turns out to be missing.
                LayoutAppPlaceholderBinding binding_appPlaceholder = LayoutAppPlaceholderBinding.bind(appPlaceholder);
                id = R.id.appProxyModeBypass;
                Chip appProxyModeBypass = (Chip) ViewBindings.findChildViewById(rootView, id);
                if (appProxyModeBypass != null) {
                    id = R.id.appProxyModeDisable;
                    Chip appProxyModeDisable = (Chip) ViewBindings.findChildViewById(rootView, id);
                    if (appProxyModeDisable != null) {
                        id = R.id.appProxyModeOn;
                        Chip appProxyModeOn = (Chip) ViewBindings.findChildViewById(rootView, id);
                        if (appProxyModeOn != null) {
                            id = R.id.appbar;
                            AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
                            if (appbar != null) {
                                id = R.id.autoSelectProxyApps;
                                Chip autoSelectProxyApps = (Chip) ViewBindings.findChildViewById(rootView, id);
                                if (autoSelectProxyApps != null) {
                                    id = R.id.bypassGroup;
                                    ChipGroup bypassGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
                                    if (bypassGroup != null) {
                                        id = R.id.list;
                                        FastScrollRecyclerView list = (FastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
                                        if (list != null) {
                                            id = R.id.loading;
                                            LinearLayout loading = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                            if (loading != null) {
                                                id = R.id.search;
                                                TextInputEditText search = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
                                                if (search != null) {
                                                    // This id is written as show_system_apps, unlike the
                                                    // camelCase ids around it, so the R constant must be
                                                    // spelled exactly as in the layout.
                                                    id = R.id.show_system_apps;
                                                    Chip showSystemApps = (Chip) ViewBindings.findChildViewById(rootView, id);
                                                    if (showSystemApps != null) {
                                                        // findChildViewById searches the whole tree below
                                                        // the root, so the toolbar may sit inside appbar
                                                        // rather than directly under the CoordinatorLayout.
                                                        id = R.id.toolbar;
                                                        MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
                                                        if (toolbar != null) {
                                                            return new LayoutAppsBinding((CoordinatorLayout) rootView, binding_appPlaceholder, appProxyModeBypass, appProxyModeDisable, appProxyModeOn, appbar, autoSelectProxyApps, bypassGroup, list, loading, search, showSystemApps, toolbar);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the last id tried, which is the first one whose view was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static LayoutAppsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAppsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the view itself; parent is used only for layout params
        // unless attachToParent asks for the addView below, which requires a non-null parent.
        View root = inflater.inflate(R.layout.layout_apps, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Returns the root with its CoordinatorLayout type, so callers need no cast.
     */
    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

}
