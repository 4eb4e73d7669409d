/*
 * Exposes the back button and the header and content containers of the custom palette layout as
 * typed final fields. inflate creates the tree from R.layout.layout_custom_palette. bind then
 * resolves custom_palette_back, custom_palette_content and custom_palette_header in that order,
 * and builds the binding only after all three resolve.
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

public final class LayoutCustomPaletteBinding implements ViewBinding {
  @NonNull
  public final AppCompatImageButton customPaletteBack;

  @NonNull
  public final LinearLayout customPaletteContent;

  @NonNull
  public final LinearLayout customPaletteHeader;

  @NonNull
  private final LinearLayout rootView;

  private LayoutCustomPaletteBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton customPaletteBack,
      @NonNull LinearLayout customPaletteContent, @NonNull LinearLayout customPaletteHeader) {
    this.rootView = rootView;
    this.customPaletteBack = customPaletteBack;
    this.customPaletteContent = customPaletteContent;
    this.customPaletteHeader = customPaletteHeader;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCustomPaletteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCustomPaletteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false lets the root take layout parameters suited to that
    // parent, while the explicit addView below controls attachment.
    View root = inflater.inflate(R.layout.layout_custom_palette, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCustomPaletteBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // A view with this ID that is not an AppCompatImageButton fails the cast with
      // ClassCastException. A missing one yields null and leaves id set, so the error below names
      // custom_palette_back.
      id = R.id.custom_palette_back;
      AppCompatImageButton customPaletteBack =
          (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
      if (customPaletteBack == null) {
        break missingId;
      }

      id = R.id.custom_palette_content;
      LinearLayout customPaletteContent = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (customPaletteContent == null) {
        break missingId;
      }

      id = R.id.custom_palette_header;
      LinearLayout customPaletteHeader = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (customPaletteHeader == null) {
        break missingId;
      }

      return new LayoutCustomPaletteBinding((LinearLayout) rootView, customPaletteBack,
          customPaletteContent, customPaletteHeader);
    }
    // Reached only through a break, so id is always the ID of the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
