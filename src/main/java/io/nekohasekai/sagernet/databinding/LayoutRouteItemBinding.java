/*
 * Binds one route list item whose root is a MaterialCardView, exposing its container layouts, the
 * delete and edit buttons, the enable switch and the three text views. Inflate produces the card
 * and hands it to bind, which resolves seven children in order and throws on the first one
 * missing. The content field is not looked up but is the root card cast directly. So content and
 * getRoot() return the same object, and content can never cause the missing-id failure.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutRouteItemBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final MaterialCardView content;

    @NonNull
    public final LinearLayout contentLin;

    @NonNull
    public final AppCompatImageButton deleteRoute;

    @NonNull
    public final AppCompatImageButton edit;

    @NonNull
    public final SwitchCompat enable;

    @NonNull
    public final TextView profileName;

    @NonNull
    public final TextView profileType;

    @NonNull
    public final TextView routeOutbound;

    private LayoutRouteItemBinding(@NonNull MaterialCardView rootView, @NonNull LinearLayout container, @NonNull MaterialCardView content, @NonNull LinearLayout contentLin, @NonNull AppCompatImageButton deleteRoute, @NonNull AppCompatImageButton edit, @NonNull SwitchCompat enable, @NonNull TextView profileName, @NonNull TextView profileType, @NonNull TextView routeOutbound) {
        this.rootView = rootView;
        this.container = container;
        this.content = content;
        this.contentLin = contentLin;
        this.deleteRoute = deleteRoute;
        this.edit = edit;
        this.enable = enable;
        this.profileName = profileName;
        this.profileType = profileType;
        this.routeOutbound = routeOutbound;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutRouteItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, LayoutInflater does not apply the root's layout params from the XML;
        // use the three-argument overload to get them from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutRouteItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent true requires a non-null parent, because addView is called on it
        // directly.
        View root = inflater.inflate(R.layout.layout_route_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutRouteItemBinding bind(@NonNull View rootView) {
        int id;
        // On any failed lookup, control breaks here with id holding the missing id. The lookup
        // order is container, content_lin, delete_route, edit, enable, profile_name, profile_type,
        // route_outbound.
        missingId: {
            id = R.id.container;
            LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            // The content card is the root view itself
            MaterialCardView content = (MaterialCardView) rootView;

            // Lookups resume after the root cast. If the root had not been a MaterialCardView,
            // that cast would already have thrown ClassCastException, before content_lin is
            // searched.
            id = R.id.content_lin;
            LinearLayout contentLin = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (contentLin == null) {
                break missingId;
            }

            id = R.id.delete_route;
            AppCompatImageButton deleteRoute = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
            if (deleteRoute == null) {
                break missingId;
            }

            id = R.id.edit;
            AppCompatImageButton edit = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
            if (edit == null) {
                break missingId;
            }

            // The enable view must be a SwitchCompat; a different widget class under this id fails
            // at this cast with ClassCastException, not with the missing-id exception.
            id = R.id.enable;
            SwitchCompat enable = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
            if (enable == null) {
                break missingId;
            }

            id = R.id.profile_name;
            TextView profileName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (profileName == null) {
                break missingId;
            }

            id = R.id.profile_type;
            TextView profileType = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (profileType == null) {
                break missingId;
            }

            id = R.id.route_outbound;
            TextView routeOutbound = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (routeOutbound == null) {
                break missingId;
            }

            // Reached only when all seven looked-up views exist. rootView is passed both as the
            // root and, through content, as a bound child.
            return new LayoutRouteItemBinding((MaterialCardView) rootView, container, content,
                    contentLin, deleteRoute, edit, enable, profileName, profileType, routeOutbound);
        }
        // Example: a layout lacking edit passes container, content_lin and delete_route, then
        // breaks on edit, so the message names edit's resource. enable and the later ids are never
        // checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
