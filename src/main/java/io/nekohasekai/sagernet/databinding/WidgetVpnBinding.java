/*
 * Binds the widget_vpn layout to typed view fields. inflate builds the view tree from the layout
 * resource and hands its root to bind. bind finds each required child by ID and treats the root
 * itself as a LinearLayout, and only then creates the binding. Callers use inflate for a fresh
 * tree or bind for a tree that is already inflated; either way, a missing child makes bind throw
 * before any binding exists.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class WidgetVpnBinding implements ViewBinding {
  @NonNull
  public View getRoot() {
    return getRootView();
  }

  /**
   * This is the same object as widgetRoot, because bind passes the cast root view for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetBrand;

  @NonNull
  public final ImageView widgetFlag;

  @NonNull
  public final ImageView widgetPower;

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetServer;

  @NonNull
  public final TextView widgetStatus;

  private WidgetVpnBinding(@NonNull LinearLayout rootView, @NonNull ImageView widgetBrand,
      @NonNull ImageView widgetFlag, @NonNull ImageView widgetPower,
      @NonNull LinearLayout widgetRoot, @NonNull TextView widgetServer,
      @NonNull TextView widgetStatus) {
    this.rootView = rootView;
    this.widgetBrand = widgetBrand;
    this.widgetFlag = widgetFlag;
    this.widgetPower = widgetPower;
    this.widgetRoot = widgetRoot;
    this.widgetServer = widgetServer;
    this.widgetStatus = widgetStatus;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static WidgetVpnBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the returned root is detached and its layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetVpnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added by hand so that the inflated root, not the parent,
    // goes to bind. If attachToParent is true and parent is null, addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.widget_vpn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetVpnBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out with id still holding the missing ID. For example, if
    // widget_power is absent, the error names R.id.widget_power.
    missingId: {
      id = R.id.widget_brand;
      ImageView widgetBrand = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (widgetBrand == null) {
        break missingId;
      }

      id = R.id.widget_flag;
      ImageView widgetFlag = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (widgetFlag == null) {
        break missingId;
      }

      id = R.id.widget_power;
      ImageView widgetPower = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (widgetPower == null) {
        break missingId;
      }

      // The root needs no lookup. The cast throws ClassCastException if the layout root is not a
      // LinearLayout.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_server;
      TextView widgetServer = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetServer == null) {
        break missingId;
      }

      id = R.id.widget_status;
      TextView widgetStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      return new WidgetVpnBinding((LinearLayout) rootView, widgetBrand, widgetFlag, widgetPower,
          widgetRoot, widgetServer, widgetStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
