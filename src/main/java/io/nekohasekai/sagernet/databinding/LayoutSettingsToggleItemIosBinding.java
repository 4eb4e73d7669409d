/*
 * Binds the toggle row inflated from layout_settings_toggle_item_ios: a LinearLayout root with
 * title, summary and SwitchMaterial children. It looks up the same three ids as
 * LayoutSettingsToggleItemBinding, so the two bindings differ only in which layout inflate reads.
 * bind accepts either tree, and code can fill both row styles the same way through their
 * identically named fields.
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

import com.google.android.material.switchmaterial.SwitchMaterial;

import io.nekohasekai.sagernet.R;

public final class LayoutSettingsToggleItemIosBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView toggleSummary;

  @NonNull
  public final SwitchMaterial toggleSwitch;

  @NonNull
  public final TextView toggleTitle;

  private LayoutSettingsToggleItemIosBinding(@NonNull LinearLayout rootView,
      @NonNull TextView toggleSummary, @NonNull SwitchMaterial toggleSwitch,
      @NonNull TextView toggleTitle) {
    this.rootView = rootView;
    this.toggleSummary = toggleSummary;
    this.toggleSwitch = toggleSwitch;
    this.toggleTitle = toggleTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Typed as LinearLayout because bind casts the root to that type.
    return rootView;
  }

  @NonNull
  public static LayoutSettingsToggleItemIosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingsToggleItemIosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated row rather than parent; the row is then
    // attached with addView only when requested, and a null parent at that point throws.
    View root = inflater.inflate(R.layout.layout_settings_toggle_item_ios, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingsToggleItemIosBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // Lookup order is summary, switch, title; when several are missing from a tree, the first in
    // that order is the one reported.
    missingId: {
      id = R.id.toggle_summary;
      TextView toggleSummary = ViewBindings.findChildViewById(rootView, id);
      if (toggleSummary == null) {
        break missingId;
      }

      id = R.id.toggle_switch;
      SwitchMaterial toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      id = R.id.toggle_title;
      TextView toggleTitle = ViewBindings.findChildViewById(rootView, id);
      if (toggleTitle == null) {
        break missingId;
      }

      return new LayoutSettingsToggleItemIosBinding((LinearLayout) rootView, toggleSummary,
          toggleSwitch, toggleTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
