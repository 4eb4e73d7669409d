/*
 * Binds the five child views of the layout_settings_nav_row layout and its LinearLayout root into
 * one object. inflate builds the tree and delegates to bind, which finds each child by id. bind
 * then either returns a fully populated binding or throws, naming the first id it could not find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutSettingsNavRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView navRowIcon;

  @NonNull
  public final FrameLayout navRowIconWrap;

  @NonNull
  public final TextView navRowSubtitle;

  @NonNull
  public final TextView navRowTitle;

  @NonNull
  public final TextView navRowValue;

  private LayoutSettingsNavRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView navRowIcon, @NonNull FrameLayout navRowIconWrap,
      @NonNull TextView navRowSubtitle, @NonNull TextView navRowTitle,
      @NonNull TextView navRowValue) {
    this.rootView = rootView;
    this.navRowIcon = navRowIcon;
    this.navRowIconWrap = navRowIconWrap;
    this.navRowSubtitle = navRowSubtitle;
    this.navRowTitle = navRowTitle;
    this.navRowValue = navRowValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Typed as LinearLayout, matching the cast in bind, so callers can use layout methods on the
    // row without casting.
    return rootView;
  }

  @NonNull
  public static LayoutSettingsNavRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Short form that gives a detached row with no parent container; it must be added to a parent
    // later, or the three-argument overload used instead.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingsNavRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; parent, when present, only informs the layout
    // params, and addView attaches the row if asked. A null parent with attachToParent true fails
    // at addView.
    View root = inflater.inflate(R.layout.layout_settings_nav_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingsNavRowBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the exception.
    int id;
    // Lookups run in the order icon, icon wrap, subtitle, title, value; this order decides which
    // id the exception names if several are absent.
    missingId: {
      id = R.id.nav_row_icon;
      ImageView navRowIcon = ViewBindings.findChildViewById(rootView, id);
      if (navRowIcon == null) {
        break missingId;
      }

      id = R.id.nav_row_icon_wrap;
      FrameLayout navRowIconWrap = ViewBindings.findChildViewById(rootView, id);
      if (navRowIconWrap == null) {
        break missingId;
      }

      id = R.id.nav_row_subtitle;
      TextView navRowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (navRowSubtitle == null) {
        break missingId;
      }

      id = R.id.nav_row_title;
      TextView navRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (navRowTitle == null) {
        break missingId;
      }

      id = R.id.nav_row_value;
      TextView navRowValue = ViewBindings.findChildViewById(rootView, id);
      if (navRowValue == null) {
        break missingId;
      }

      return new LayoutSettingsNavRowBinding((LinearLayout) rootView, navRowIcon, navRowIconWrap,
          navRowSubtitle, navRowTitle, navRowValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
