/*
 * Binds the settings overview screen: twenty views found by id under a LinearLayout root. Nineteen
 * of them are stored directly, and one, settings_zapret_divider, is wrapped in its own
 * LayoutSettingsDividerInsetBinding. The inflate overloads produce the tree and pass it to bind,
 * which checks each id in turn and stops at the first missing one, turning its id into a resource
 * name for the exception message. The nested divider binding is created only after all twenty
 * lookups succeed, and it runs its own bind on the included subtree before the outer object is
 * built.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

/**
 * Instances can only come from bind through the private constructor, and every field is final, so
 * a binding always reflects the tree it was built from.
 */
public final class LayoutSettingsOverviewBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, unlike the child views, which are public
   * fields.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton modernSettingsIosBack;

  @NonNull
  public final LinearLayout modernSettingsIosHeader;

  @NonNull
  public final TextView modernSettingsTitle;

  @NonNull
  public final LinearLayout settingsAbout;

  @NonNull
  public final LinearLayout settingsAppIconRow;

  @NonNull
  public final FrameLayout settingsClassicAppbar;

  @NonNull
  public final LinearLayout settingsDisclaimer;

  @NonNull
  public final TextView settingsInfoAndroid;

  @NonNull
  public final TextView settingsInfoApp;

  @NonNull
  public final LinearLayout settingsRowAutoBalancerSheet;

  @NonNull
  public final LinearLayout settingsRowConnectionSheet;

  @NonNull
  public final LinearLayout settingsRowMiscToggles;

  @NonNull
  public final LinearLayout settingsRowProvidersSheet;

  @NonNull
  public final LinearLayout settingsRowRoute;

  @NonNull
  public final LinearLayout settingsRowTunnelSheet;

  @NonNull
  public final LinearLayout settingsRowUrlCommands;

  @NonNull
  public final LinearLayout settingsRowZapret;

  @NonNull
  public final LinearLayout settingsThemeRow;

  @NonNull
  public final TextView settingsThemeValue;

  /**
   * This is not a raw View but the binding of the included divider layout; its views are reached
   * through this object rather than through lookups on rootView.
   */
  @NonNull
  public final LayoutSettingsDividerInsetBinding settingsZapretDivider;

  /**
   * Parameters are sorted by name, and the positional call in bind must keep exactly this order,
   * since many adjacent parameters share the type LinearLayout and a swap would still compile.
   */
  private LayoutSettingsOverviewBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton modernSettingsIosBack,
      @NonNull LinearLayout modernSettingsIosHeader, @NonNull TextView modernSettingsTitle,
      @NonNull LinearLayout settingsAbout, @NonNull LinearLayout settingsAppIconRow,
      @NonNull FrameLayout settingsClassicAppbar, @NonNull LinearLayout settingsDisclaimer,
      @NonNull TextView settingsInfoAndroid, @NonNull TextView settingsInfoApp,
      @NonNull LinearLayout settingsRowAutoBalancerSheet,
      @NonNull LinearLayout settingsRowConnectionSheet,
      @NonNull LinearLayout settingsRowMiscToggles,
      @NonNull LinearLayout settingsRowProvidersSheet, @NonNull LinearLayout settingsRowRoute,
      @NonNull LinearLayout settingsRowTunnelSheet,
      @NonNull LinearLayout settingsRowUrlCommands, @NonNull LinearLayout settingsRowZapret,
      @NonNull LinearLayout settingsThemeRow, @NonNull TextView settingsThemeValue,
      @NonNull LayoutSettingsDividerInsetBinding settingsZapretDivider) {
    this.rootView = rootView;
    this.modernSettingsIosBack = modernSettingsIosBack;
    this.modernSettingsIosHeader = modernSettingsIosHeader;
    this.modernSettingsTitle = modernSettingsTitle;
    this.settingsAbout = settingsAbout;
    this.settingsAppIconRow = settingsAppIconRow;
    this.settingsClassicAppbar = settingsClassicAppbar;
    this.settingsDisclaimer = settingsDisclaimer;
    this.settingsInfoAndroid = settingsInfoAndroid;
    this.settingsInfoApp = settingsInfoApp;
    this.settingsRowAutoBalancerSheet = settingsRowAutoBalancerSheet;
    this.settingsRowConnectionSheet = settingsRowConnectionSheet;
    this.settingsRowMiscToggles = settingsRowMiscToggles;
    this.settingsRowProvidersSheet = settingsRowProvidersSheet;
    this.settingsRowRoute = settingsRowRoute;
    this.settingsRowTunnelSheet = settingsRowTunnelSheet;
    this.settingsRowUrlCommands = settingsRowUrlCommands;
    this.settingsRowZapret = settingsRowZapret;
    this.settingsThemeRow = settingsThemeRow;
    this.settingsThemeValue = settingsThemeValue;
    this.settingsZapretDivider = settingsZapretDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returned as LinearLayout so callers can use it as the screen's root layout without a cast.
    return rootView;
  }

  @NonNull
  public static LayoutSettingsOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree with no parent to supply layout params; the caller is responsible
    // for attaching it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingsOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is never forwarded to the inflater, so the call returns the layout's own
    // root rather than the parent, and that root is what bind receives. parent only lends layout
    // params here, and attaching happens through addView when requested, which throws if parent is
    // null.
    View root = inflater.inflate(R.layout.layout_settings_overview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingsOverviewBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // Each check below assigns id first and breaks on a null result, so after the block id names
    // exactly the view that was not found, and lookups that come later are never attempted.
    missingId: {
      id = R.id.modern_settings_ios_back;
      AppCompatImageButton modernSettingsIosBack = ViewBindings.findChildViewById(rootView, id);
      if (modernSettingsIosBack == null) {
        break missingId;
      }

      id = R.id.modern_settings_ios_header;
      LinearLayout modernSettingsIosHeader = ViewBindings.findChildViewById(rootView, id);
      if (modernSettingsIosHeader == null) {
        break missingId;
      }

      id = R.id.modern_settings_title;
      TextView modernSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (modernSettingsTitle == null) {
        break missingId;
      }

      id = R.id.settings_about;
      LinearLayout settingsAbout = ViewBindings.findChildViewById(rootView, id);
      if (settingsAbout == null) {
        break missingId;
      }

      id = R.id.settings_app_icon_row;
      LinearLayout settingsAppIconRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsAppIconRow == null) {
        break missingId;
      }

      // Both this app bar and modern_settings_ios_header above are required, so the layout must
      // contain both for bind to succeed.
      id = R.id.settings_classic_appbar;
      FrameLayout settingsClassicAppbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsClassicAppbar == null) {
        break missingId;
      }

      id = R.id.settings_disclaimer;
      LinearLayout settingsDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (settingsDisclaimer == null) {
        break missingId;
      }

      id = R.id.settings_info_android;
      TextView settingsInfoAndroid = ViewBindings.findChildViewById(rootView, id);
      if (settingsInfoAndroid == null) {
        break missingId;
      }

      id = R.id.settings_info_app;
      TextView settingsInfoApp = ViewBindings.findChildViewById(rootView, id);
      if (settingsInfoApp == null) {
        break missingId;
      }

      id = R.id.settings_row_auto_balancer_sheet;
      LinearLayout settingsRowAutoBalancerSheet = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowAutoBalancerSheet == null) {
        break missingId;
      }

      id = R.id.settings_row_connection_sheet;
      LinearLayout settingsRowConnectionSheet = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowConnectionSheet == null) {
        break missingId;
      }

      id = R.id.settings_row_misc_toggles;
      LinearLayout settingsRowMiscToggles = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowMiscToggles == null) {
        break missingId;
      }

      id = R.id.settings_row_providers_sheet;
      LinearLayout settingsRowProvidersSheet = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowProvidersSheet == null) {
        break missingId;
      }

      id = R.id.settings_row_route;
      LinearLayout settingsRowRoute = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowRoute == null) {
        break missingId;
      }

      id = R.id.settings_row_tunnel_sheet;
      LinearLayout settingsRowTunnelSheet = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowTunnelSheet == null) {
        break missingId;
      }

      id = R.id.settings_row_url_commands;
      LinearLayout settingsRowUrlCommands = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowUrlCommands == null) {
        break missingId;
      }

      id = R.id.settings_row_zapret;
      LinearLayout settingsRowZapret = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowZapret == null) {
        break missingId;
      }

      id = R.id.settings_theme_row;
      LinearLayout settingsThemeRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeRow == null) {
        break missingId;
      }

      id = R.id.settings_theme_value;
      TextView settingsThemeValue = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeValue == null) {
        break missingId;
      }

      // Looked up as a plain View; the nested binding below, not this method, decides what the
      // included root must contain.
      id = R.id.settings_zapret_divider;
      View settingsZapretDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsZapretDivider == null) {
        break missingId;
      }
      // Delegates to the divider binding's bind on the found subtree; any exception it throws is
      // not caught here and passes straight to the caller.
      LayoutSettingsDividerInsetBinding binding_settingsZapretDivider = LayoutSettingsDividerInsetBinding.bind(settingsZapretDivider);

      // The root is cast to LinearLayout; a different root type fails with ClassCastException, but
      // only after every lookup has already succeeded.
      return new LayoutSettingsOverviewBinding((LinearLayout) rootView, modernSettingsIosBack,
          modernSettingsIosHeader, modernSettingsTitle, settingsAbout, settingsAppIconRow,
          settingsClassicAppbar, settingsDisclaimer, settingsInfoAndroid, settingsInfoApp,
          settingsRowAutoBalancerSheet, settingsRowConnectionSheet, settingsRowMiscToggles,
          settingsRowProvidersSheet, settingsRowRoute, settingsRowTunnelSheet,
          settingsRowUrlCommands, settingsRowZapret, settingsThemeRow, settingsThemeValue,
          binding_settingsZapretDivider);
    }
    // Reached only through a break; getResourceName maps the numeric id to a name of the form
    // package:id/entry, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
