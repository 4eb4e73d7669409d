/*
 * Binds the route screen layout, giving typed access to its route card and fast-scroll list plus
 * the header views: a classic app bar container, a header with a back button, a menu toolbar and a
 * title. Inflate creates the layout and passes the root to bind, which resolves all seven children
 * in a fixed order and fails on the first that is absent. Every field is required, so the layout
 * must keep each of these ids even when a header variant is not shown. A hidden view still
 * resolves, but a removed one makes bind throw.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutRouteBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialCardView routeCard;

    @NonNull
    public final FastScrollRecyclerView routeList;

    @NonNull
    public final FrameLayout routeModernClassicAppbar;

    @NonNull
    public final AppCompatImageButton routeModernIosBack;

    @NonNull
    public final LinearLayout routeModernIosHeader;

    @NonNull
    public final Toolbar routeModernMenuToolbar;

    @NonNull
    public final TextView routeModernTitle;

    private LayoutRouteBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView routeCard, @NonNull FastScrollRecyclerView routeList, @NonNull FrameLayout routeModernClassicAppbar, @NonNull AppCompatImageButton routeModernIosBack, @NonNull LinearLayout routeModernIosHeader, @NonNull Toolbar routeModernMenuToolbar, @NonNull TextView routeModernTitle) {
        this.rootView = rootView;
        this.routeCard = routeCard;
        this.routeList = routeList;
        this.routeModernClassicAppbar = routeModernClassicAppbar;
        this.routeModernIosBack = routeModernIosBack;
        this.routeModernIosHeader = routeModernIosHeader;
        this.routeModernMenuToolbar = routeModernMenuToolbar;
        this.routeModernTitle = routeModernTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutRouteBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so layout params declared on the XML root are dropped; pass the parent
        // through the other overload when the root will be placed in a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutRouteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates detached and attaches by hand, so the same bind path runs whether or not
        // attachToParent is set. attachToParent true with a null parent throws in addView.
        View root = inflater.inflate(R.layout.layout_route, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutRouteBinding bind(@NonNull View rootView) {
        int id;
        // id is overwritten before each lookup so that, on a break, it names the view that was not
        // found. The seven lookups run from route_card first to route_modern_title last.
        missingId: {
            id = R.id.route_card;
            MaterialCardView routeCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (routeCard == null) {
                break missingId;
            }

            id = R.id.route_list;
            FastScrollRecyclerView routeList = (FastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (routeList == null) {
                break missingId;
            }

            id = R.id.route_modern_classic_appbar;
            FrameLayout routeModernClassicAppbar = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (routeModernClassicAppbar == null) {
                break missingId;
            }

            id = R.id.route_modern_ios_back;
            AppCompatImageButton routeModernIosBack = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
            if (routeModernIosBack == null) {
                break missingId;
            }

            id = R.id.route_modern_ios_header;
            LinearLayout routeModernIosHeader = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (routeModernIosHeader == null) {
                break missingId;
            }

            id = R.id.route_modern_menu_toolbar;
            Toolbar routeModernMenuToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (routeModernMenuToolbar == null) {
                break missingId;
            }

            id = R.id.route_modern_title;
            TextView routeModernTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (routeModernTitle == null) {
                break missingId;
            }

            // Reached only when all seven lookups returned non-null. The root must be a
            // LinearLayout or the cast throws ClassCastException.
            return new LayoutRouteBinding((LinearLayout) rootView, routeCard, routeList,
                    routeModernClassicAppbar, routeModernIosBack, routeModernIosHeader,
                    routeModernMenuToolbar, routeModernTitle);
        }
        // Example: if only route_modern_menu_toolbar is missing, the first five lookups succeed
        // and the sixth breaks. The message then names route_modern_menu_toolbar, and
        // route_modern_title is never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
