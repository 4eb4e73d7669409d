/*
 * Binds the three views of R.layout.layout_app_icon, two LinearLayouts and an
 * AppCompatImageButton, to final fields. inflate creates the tree and delegates to bind. bind
 * looks up icon_grid, icon_ios_back and icon_ios_header in that order, then either builds the
 * instance or throws NullPointerException naming the first one missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutAppIconBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout iconGrid;

  @NonNull
  public final AppCompatImageButton iconIosBack;

  @NonNull
  public final LinearLayout iconIosHeader;

  /**
   * Private, so only bind creates instances, and only after all three lookups returned a view.
   */
  private LayoutAppIconBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout iconGrid,
      @NonNull AppCompatImageButton iconIosBack, @NonNull LinearLayout iconIosHeader) {
    this.rootView = rootView;
    this.iconGrid = iconGrid;
    this.iconIosBack = iconIosBack;
    this.iconIosHeader = iconIosHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated view, not parent, is returned. addView then
    // attaches it by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_app_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppIconBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // If icon_grid is absent, id keeps R.id.icon_grid and neither later lookup runs, so the
      // message names only that id.
      id = R.id.icon_grid;
      LinearLayout iconGrid = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (iconGrid == null) {
        break missingId;
      }

      id = R.id.icon_ios_back;
      // A view under icon_ios_back that is not an AppCompatImageButton throws ClassCastException
      // here rather than reaching the message below.
      AppCompatImageButton iconIosBack = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
      if (iconIosBack == null) {
        break missingId;
      }

      id = R.id.icon_ios_header;
      LinearLayout iconIosHeader = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (iconIosHeader == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout.
      return new LayoutAppIconBinding((LinearLayout) rootView, iconGrid, iconIosBack,
          iconIosHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
