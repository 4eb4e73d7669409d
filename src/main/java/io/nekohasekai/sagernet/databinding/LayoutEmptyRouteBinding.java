/*
 * Holds typed references to the views of the layout_empty_route card: an inner container with its
 * text, and a route-studio form with an ignore-JSON switch and an options container. Both inflate
 * overloads end in bind, which finds every child by id and either returns a complete binding or
 * throws, so no field of a returned binding is null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutEmptyRouteBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout emptyRouteInner;

  @NonNull
  public final TextView emptyRouteText;

  @NonNull
  public final LinearLayout routeStudioForm;

  @NonNull
  public final SwitchCompat routeStudioIgnoreJson;

  @NonNull
  public final LinearLayout routeStudioOptions;

  private LayoutEmptyRouteBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout emptyRouteInner, @NonNull TextView emptyRouteText,
      @NonNull LinearLayout routeStudioForm, @NonNull SwitchCompat routeStudioIgnoreJson,
      @NonNull LinearLayout routeStudioOptions) {
    this.rootView = rootView;
    this.emptyRouteInner = emptyRouteInner;
    this.emptyRouteText = emptyRouteText;
    this.routeStudioForm = routeStudioForm;
    this.routeStudioIgnoreJson = routeStudioIgnoreJson;
    this.routeStudioOptions = routeStudioOptions;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEmptyRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEmptyRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach; parent is passed only so layout params can be built
    // from it, and attaching happens separately below.
    View root = inflater.inflate(R.layout.layout_empty_route, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEmptyRouteBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break out of this labeled block leaves id holding the
    // first id that was not found; later views are not searched.
    missingId: {
      id = R.id.empty_route_inner;
      LinearLayout emptyRouteInner = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (emptyRouteInner == null) {
        break missingId;
      }

      id = R.id.empty_route_text;
      TextView emptyRouteText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyRouteText == null) {
        break missingId;
      }

      id = R.id.route_studio_form;
      LinearLayout routeStudioForm = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (routeStudioForm == null) {
        break missingId;
      }

      id = R.id.route_studio_ignore_json;
      SwitchCompat routeStudioIgnoreJson = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (routeStudioIgnoreJson == null) {
        break missingId;
      }

      id = R.id.route_studio_options;
      LinearLayout routeStudioOptions = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (routeStudioOptions == null) {
        break missingId;
      }

      // Reached only when all five children were found; the root must be a MaterialCardView or
      // this cast throws ClassCastException.
      return new LayoutEmptyRouteBinding((MaterialCardView) rootView, emptyRouteInner,
          emptyRouteText, routeStudioForm, routeStudioIgnoreJson, routeStudioOptions);
    }
    // getResourceName turns the numeric id into package:type/entry form, so the exception message
    // names the missing view, for example id/route_studio_form, rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
