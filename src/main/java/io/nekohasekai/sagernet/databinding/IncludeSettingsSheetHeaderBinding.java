/*
 * Gives typed access to the header views of the include_settings_sheet_header layout: close
 * button, icon, icon wrapper, title, subtitle and title row, under a LinearLayout root. inflate
 * creates the tree and passes it to bind. bind checks all six IDs in order and either builds a
 * complete binding or throws a NullPointerException naming the first one that was not found. The
 * binding holds only final references, and callers set text, icons and listeners through them.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

/**
 * The private constructor is reached only from bind after every lookup succeeds, so no field is
 * ever null.
 */
public final class IncludeSettingsSheetHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton sheetClose;

  @NonNull
  public final ImageView sheetIcon;

  /**
   * The icon and its wrapping FrameLayout are separate fields, so callers can style the wrapper
   * apart from the image.
   */
  @NonNull
  public final FrameLayout sheetIconWrap;

  @NonNull
  public final TextView sheetSubtitle;

  @NonNull
  public final TextView sheetTitle;

  /**
   * The title row is exposed as its own container, in addition to the title and subtitle views, so
   * callers can reach the container as well as its texts.
   */
  @NonNull
  public final LinearLayout sheetTitleRow;

  private IncludeSettingsSheetHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton sheetClose, @NonNull ImageView sheetIcon,
      @NonNull FrameLayout sheetIconWrap, @NonNull TextView sheetSubtitle,
      @NonNull TextView sheetTitle, @NonNull LinearLayout sheetTitleRow) {
    this.rootView = rootView;
    this.sheetClose = sheetClose;
    this.sheetIcon = sheetIcon;
    this.sheetIconWrap = sheetIconWrap;
    this.sheetSubtitle = sheetSubtitle;
    this.sheetTitle = sheetTitle;
    this.sheetTitleRow = sheetTitleRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeSettingsSheetHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; the header is returned detached and without container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeSettingsSheetHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached; attaching then depends only on attachToParent, and a true flag
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.include_settings_sheet_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeSettingsSheetHeaderBinding bind(@NonNull View rootView) {
    int id;
    // The six checks run close, icon, icon wrap, subtitle, title, title row, and the first null
    // leaves the block. Example: if sheet_subtitle and sheet_title_row are both absent, the error
    // names sheet_subtitle, because it is checked earlier.
    missingId: {
      id = R.id.sheet_close;
      ImageButton sheetClose = ViewBindings.findChildViewById(rootView, id);
      if (sheetClose == null) {
        break missingId;
      }

      id = R.id.sheet_icon;
      ImageView sheetIcon = ViewBindings.findChildViewById(rootView, id);
      if (sheetIcon == null) {
        break missingId;
      }

      id = R.id.sheet_icon_wrap;
      FrameLayout sheetIconWrap = ViewBindings.findChildViewById(rootView, id);
      if (sheetIconWrap == null) {
        break missingId;
      }

      id = R.id.sheet_subtitle;
      TextView sheetSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetSubtitle == null) {
        break missingId;
      }

      id = R.id.sheet_title;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      id = R.id.sheet_title_row;
      LinearLayout sheetTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitleRow == null) {
        break missingId;
      }

      // Runs only when all six lookups found their views; the cast needs the layout's root to be a
      // LinearLayout.
      return new IncludeSettingsSheetHeaderBinding((LinearLayout) rootView, sheetClose, sheetIcon,
          sheetIconWrap, sheetSubtitle, sheetTitle, sheetTitleRow);
    }
    // Only a failed lookup reaches here, with id holding that ID. Its resource name makes the
    // exception message identify the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
