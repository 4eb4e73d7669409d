/*
 * Binds a toggle row: a LinearLayout holding a title, a summary and a SwitchMaterial, found by the
 * ids toggle_title, toggle_summary and toggle_switch. inflate creates the row from
 * layout_settings_toggle_item and passes it to bind, which returns the three views or throws,
 * naming the first missing id.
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

/**
 * bind checks only the ids and the root type, not which layout was inflated, so it accepts any
 * tree that has a LinearLayout root and these three ids.
 */
public final class LayoutSettingsToggleItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView toggleSummary;

  @NonNull
  public final SwitchMaterial toggleSwitch;

  @NonNull
  public final TextView toggleTitle;

  private LayoutSettingsToggleItemBinding(@NonNull LinearLayout rootView,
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
    return rootView;
  }

  @NonNull
  public static LayoutSettingsToggleItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Makes a detached row with no parent, so the inflated root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingsToggleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; addView does that when attachToParent is set, which needs a
    // non-null parent or throws NullPointerException.
    View root = inflater.inflate(R.layout.layout_settings_toggle_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingsToggleItemBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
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

      return new LayoutSettingsToggleItemBinding((LinearLayout) rootView, toggleSummary,
          toggleSwitch, toggleTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
