/*
 * Binds R.layout.layout_nav_drawer, exposing its LinearLayout root, a footer TextView and seven
 * LinearLayout entries as final fields. Either inflate overload creates the tree and calls bind.
 * bind resolves the eight children one by one in a fixed order and builds the binding only after
 * all of them are found. The first child that cannot be found stops bind with a
 * NullPointerException carrying that child's resource name, so callers get every view or none.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutNavDrawerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView drawerFooter;

    @NonNull
    public final LinearLayout navAbout;

    @NonNull
    public final LinearLayout navConfiguration;

    @NonNull
    public final LinearLayout navLogcat;

    @NonNull
    public final LinearLayout navRoute;

    @NonNull
    public final LinearLayout navSettings;

    @NonNull
    public final LinearLayout navTools;

    @NonNull
    public final LinearLayout navTraffic;

    /**
     * Private: instances come only from bind, which has already checked that every argument is
     * non-null.
     */
    private LayoutNavDrawerBinding(@NonNull LinearLayout rootView,
            @NonNull TextView drawerFooter, @NonNull LinearLayout navAbout,
            @NonNull LinearLayout navConfiguration, @NonNull LinearLayout navLogcat,
            @NonNull LinearLayout navRoute, @NonNull LinearLayout navSettings,
            @NonNull LinearLayout navTools, @NonNull LinearLayout navTraffic) {
        this.rootView = rootView;
        this.drawerFooter = drawerFooter;
        this.navAbout = navAbout;
        this.navConfiguration = navConfiguration;
        this.navLogcat = navLogcat;
        this.navRoute = navRoute;
        this.navSettings = navSettings;
        this.navTools = navTools;
        this.navTraffic = navTraffic;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutNavDrawerBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attaching, so the root has no container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutNavDrawerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false lets inflate return the drawer's own root; parent, if given, only supplies
        // its layout params.
        View root = inflater.inflate(R.layout.layout_nav_drawer, parent, false);
        if (attachToParent) {
            // parent must be non-null here, as attachToParent true leads straight to addView on
            // it.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutNavDrawerBinding bind(@NonNull View rootView) {
        // id always holds the ID of the most recent lookup, and that is what the error message
        // reports after a break.
        int id;
        missingId: {
            // The footer is looked up first, then the entries in this order; with nav_logcat and
            // nav_tools both absent, id stops at nav_logcat and that is the name reported.
            id = R.id.drawer_footer;
            TextView drawerFooter = ViewBindings.findChildViewById(rootView, id);
            if (drawerFooter == null) {
                break missingId;
            }

            id = R.id.nav_about;
            LinearLayout navAbout = ViewBindings.findChildViewById(rootView, id);
            if (navAbout == null) {
                break missingId;
            }

            id = R.id.nav_configuration;
            LinearLayout navConfiguration = ViewBindings.findChildViewById(rootView, id);
            if (navConfiguration == null) {
                break missingId;
            }

            id = R.id.nav_logcat;
            LinearLayout navLogcat = ViewBindings.findChildViewById(rootView, id);
            if (navLogcat == null) {
                break missingId;
            }

            id = R.id.nav_route;
            LinearLayout navRoute = ViewBindings.findChildViewById(rootView, id);
            if (navRoute == null) {
                break missingId;
            }

            id = R.id.nav_settings;
            LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
            if (navSettings == null) {
                break missingId;
            }

            id = R.id.nav_tools;
            LinearLayout navTools = ViewBindings.findChildViewById(rootView, id);
            if (navTools == null) {
                break missingId;
            }

            id = R.id.nav_traffic;
            LinearLayout navTraffic = ViewBindings.findChildViewById(rootView, id);
            if (navTraffic == null) {
                break missingId;
            }

            // All eight views were found; the root must be a LinearLayout or this cast throws
            // ClassCastException.
            return new LayoutNavDrawerBinding((LinearLayout) rootView, drawerFooter, navAbout,
                    navConfiguration, navLogcat, navRoute, navSettings, navTools, navTraffic);
        }
        // getResourceName turns the int ID into package:type/entry form, giving a message ending
        // in id/nav_route when that entry is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
