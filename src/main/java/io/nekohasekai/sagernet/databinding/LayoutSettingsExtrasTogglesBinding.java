/*
 * Holds typed references to the views of the layout_settings_extras_toggles layout so callers
 * avoid repeated id lookups. The inflate overloads create the view tree and pass it to bind, and
 * bind can also be called on a tree that already exists. bind looks up six children by id in a
 * fixed order and builds an instance only when every one is found; otherwise it throws, so a
 * returned object never holds a null field.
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

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

/**
 * The private constructor leaves bind as the only way to get an instance, and every field is
 * final, so the references never change after binding.
 */
public final class LayoutSettingsExtrasTogglesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout extrasModernClassicAppbar;

  @NonNull
  public final AppCompatImageButton extrasModernIosBack;

  @NonNull
  public final LinearLayout extrasModernIosHeader;

  @NonNull
  public final TextView extrasModernTitle;

  @NonNull
  public final MaterialButton extrasOpenLegacySettings;

  @NonNull
  public final LinearLayout extrasTogglesContainer;

  private LayoutSettingsExtrasTogglesBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout extrasModernClassicAppbar,
      @NonNull AppCompatImageButton extrasModernIosBack,
      @NonNull LinearLayout extrasModernIosHeader, @NonNull TextView extrasModernTitle,
      @NonNull MaterialButton extrasOpenLegacySettings,
      @NonNull LinearLayout extrasTogglesContainer) {
    this.rootView = rootView;
    this.extrasModernClassicAppbar = extrasModernClassicAppbar;
    this.extrasModernIosBack = extrasModernIosBack;
    this.extrasModernIosHeader = extrasModernIosHeader;
    this.extrasModernTitle = extrasModernTitle;
    this.extrasOpenLegacySettings = extrasOpenLegacySettings;
    this.extrasTogglesContainer = extrasTogglesContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSettingsExtrasTogglesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingsExtrasTogglesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, while a non-null parent still supplies layout
    // params; attaching is done by hand below. Passing attachToParent true with a null parent
    // makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.layout_settings_extras_toggles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingsExtrasTogglesBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out with id still naming that view, so when several views are absent,
    // only the first in this order is reported.
    missingId: {
      id = R.id.extras_modern_classic_appbar;
      FrameLayout extrasModernClassicAppbar = ViewBindings.findChildViewById(rootView, id);
      if (extrasModernClassicAppbar == null) {
        break missingId;
      }

      id = R.id.extras_modern_ios_back;
      AppCompatImageButton extrasModernIosBack = ViewBindings.findChildViewById(rootView, id);
      if (extrasModernIosBack == null) {
        break missingId;
      }

      id = R.id.extras_modern_ios_header;
      LinearLayout extrasModernIosHeader = ViewBindings.findChildViewById(rootView, id);
      if (extrasModernIosHeader == null) {
        break missingId;
      }

      id = R.id.extras_modern_title;
      TextView extrasModernTitle = ViewBindings.findChildViewById(rootView, id);
      if (extrasModernTitle == null) {
        break missingId;
      }

      id = R.id.extras_open_legacy_settings;
      MaterialButton extrasOpenLegacySettings = ViewBindings.findChildViewById(rootView, id);
      if (extrasOpenLegacySettings == null) {
        break missingId;
      }

      id = R.id.extras_toggles_container;
      LinearLayout extrasTogglesContainer = ViewBindings.findChildViewById(rootView, id);
      if (extrasTogglesContainer == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new LayoutSettingsExtrasTogglesBinding((LinearLayout) rootView,
          extrasModernClassicAppbar, extrasModernIosBack, extrasModernIosHeader,
          extrasModernTitle, extrasOpenLegacySettings, extrasTogglesContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
