/*
 * Binds R.layout.layout_app_placeholder, a LinearLayout holding a TextView and a MaterialButton,
 * to final fields through the same inflate-then-bind path as the other bindings here.
 * LayoutAppListBinding also calls bind directly on an included view. So the view passed in may sit
 * inside a larger tree and need not come from inflate in this class.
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

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAppPlaceholderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyMessage;

  @NonNull
  public final MaterialButton openSettings;

  /**
   * Private, so only bind creates instances, and both view arguments are always non-null.
   */
  private LayoutAppPlaceholderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyMessage, @NonNull MaterialButton openSettings) {
    this.rootView = rootView;
    this.emptyMessage = emptyMessage;
    this.openSettings = openSettings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated view is returned instead of parent because attachToRoot is false. A true
    // attachToParent with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.layout_app_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppPlaceholderBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // empty_message is checked before open_settings; if both are absent, only empty_message is
      // named.
      id = R.id.empty_message;
      TextView emptyMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyMessage == null) {
        break missingId;
      }

      id = R.id.open_settings;
      MaterialButton openSettings = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (openSettings == null) {
        break missingId;
      }

      // When called from LayoutAppListBinding, this cast applies to the included view, so that
      // include must keep a LinearLayout at its top.
      return new LayoutAppPlaceholderBinding((LinearLayout) rootView, emptyMessage, openSettings);
    }
    // For example, if only open_settings is missing, id holds R.id.open_settings here and the
    // message ends in id/open_settings.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
