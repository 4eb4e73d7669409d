/*
 * Binds the item_modern_compact_group layout, exposing thirteen views of a group header and its
 * traffic bar as typed final fields. inflate builds the tree from the layout resource and hands
 * the root to bind. bind resolves every child by ID in a fixed order and either returns a fully
 * populated instance or throws, so a caller never receives a binding with a null field.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class ItemModernCompactGroupBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed only through getRoot as a LinearLayout.
   */
  private final LinearLayout rootView;

  public final TextView compactHeaderAnnounce;

  public final LinearLayout compactHeaderBody;

  public final ImageButton compactHeaderCollapse;

  public final TextView compactHeaderExpire;

  public final ImageButton compactHeaderMore;

  public final ImageButton compactHeaderPing;

  public final ImageButton compactHeaderRefresh;

  public final TextView compactHeaderTitle;

  public final ProgressBar compactHeaderUpdateProgress;

  public final TextView compactHeaderUpdated;

  public final ProgressBar compactTrafficBar;

  public final FrameLayout compactTrafficBarContainer;

  public final TextView compactTrafficBarText;

  /**
   * Private, so bind is the only way to create an instance, and every field has passed a null
   * check first.
   */
  private ItemModernCompactGroupBinding(LinearLayout rootView, TextView compactHeaderAnnounce,
      LinearLayout compactHeaderBody, ImageButton compactHeaderCollapse,
      TextView compactHeaderExpire, ImageButton compactHeaderMore, ImageButton compactHeaderPing,
      ImageButton compactHeaderRefresh, TextView compactHeaderTitle,
      ProgressBar compactHeaderUpdateProgress, TextView compactHeaderUpdated,
      ProgressBar compactTrafficBar, FrameLayout compactTrafficBarContainer,
      TextView compactTrafficBarText) {
    this.rootView = rootView;
    this.compactHeaderAnnounce = compactHeaderAnnounce;
    this.compactHeaderBody = compactHeaderBody;
    this.compactHeaderCollapse = compactHeaderCollapse;
    this.compactHeaderExpire = compactHeaderExpire;
    this.compactHeaderMore = compactHeaderMore;
    this.compactHeaderPing = compactHeaderPing;
    this.compactHeaderRefresh = compactHeaderRefresh;
    this.compactHeaderTitle = compactHeaderTitle;
    this.compactHeaderUpdateProgress = compactHeaderUpdateProgress;
    this.compactHeaderUpdated = compactHeaderUpdated;
    this.compactTrafficBar = compactTrafficBar;
    this.compactTrafficBarContainer = compactTrafficBarContainer;
    this.compactTrafficBarText = compactTrafficBarText;
  }

  /**
   * Returns the same LinearLayout passed to the constructor, narrowing the View return type
   * declared by the ViewBinding interface.
   */
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, leaving the root detached and without container layout params.
   */
  public static ItemModernCompactGroupBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemModernCompactGroupBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false here, so parent only supplies layout params. The optional attach
    // happens by addView below, which throws if parent is null while attachToParent is true.
    View root = inflater.inflate(R.layout.item_modern_compact_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemModernCompactGroupBinding bind(View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // Lookups run in a fixed order, and id is overwritten before each one so that a break leaves
      // it on the failing ID; if several views are missing, only the first is reported.
      id = R.id.compact_header_announce;
      TextView compactHeaderAnnounce = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderAnnounce == null) {
        break missingId;
      }

      id = R.id.compact_header_body;
      // The casts assume each ID sits on the declared widget type; a view of another type under
      // the same ID throws ClassCastException rather than taking the missing-view path.
      LinearLayout compactHeaderBody = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderBody == null) {
        break missingId;
      }

      id = R.id.compact_header_collapse;
      ImageButton compactHeaderCollapse = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderCollapse == null) {
        break missingId;
      }

      id = R.id.compact_header_expire;
      TextView compactHeaderExpire = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderExpire == null) {
        break missingId;
      }

      id = R.id.compact_header_more;
      ImageButton compactHeaderMore = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderMore == null) {
        break missingId;
      }

      id = R.id.compact_header_ping;
      ImageButton compactHeaderPing = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderPing == null) {
        break missingId;
      }

      id = R.id.compact_header_refresh;
      ImageButton compactHeaderRefresh = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderRefresh == null) {
        break missingId;
      }

      id = R.id.compact_header_title;
      TextView compactHeaderTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderTitle == null) {
        break missingId;
      }

      id = R.id.compact_header_update_progress;
      ProgressBar compactHeaderUpdateProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderUpdateProgress == null) {
        break missingId;
      }

      id = R.id.compact_header_updated;
      TextView compactHeaderUpdated = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (compactHeaderUpdated == null) {
        break missingId;
      }

      id = R.id.compact_traffic_bar;
      ProgressBar compactTrafficBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (compactTrafficBar == null) {
        break missingId;
      }

      id = R.id.compact_traffic_bar_container;
      // ViewBindings.findChildViewById searches below the root rather than the root itself, so
      // these IDs must be on views inside the LinearLayout.
      FrameLayout compactTrafficBarContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (compactTrafficBarContainer == null) {
        break missingId;
      }

      id = R.id.compact_traffic_bar_text;
      TextView compactTrafficBarText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (compactTrafficBarText == null) {
        break missingId;
      }

      // Only reached when none of the thirteen lookups broke out; the root itself must be a
      // LinearLayout or this cast throws.
      return new ItemModernCompactGroupBinding((LinearLayout) rootView, compactHeaderAnnounce,
          compactHeaderBody, compactHeaderCollapse, compactHeaderExpire, compactHeaderMore,
          compactHeaderPing, compactHeaderRefresh, compactHeaderTitle, compactHeaderUpdateProgress,
          compactHeaderUpdated, compactTrafficBar, compactTrafficBarContainer,
          compactTrafficBarText);
    }
    // If compact_header_ping is absent, for example, id holds R.id.compact_header_ping and the
    // message ends with its full resource name in the form package:id/compact_header_ping.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
