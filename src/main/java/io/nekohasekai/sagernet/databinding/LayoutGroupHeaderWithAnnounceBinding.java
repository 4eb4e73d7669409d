/*
 * Binds layout_group_header_with_announce, a LinearLayout header row for a group. It exposes nine
 * children: title, announcement and update-metadata text, collapse, ping and update image buttons,
 * and a traffic FrameLayout with its ProgressBar and text. Every instance comes from bind through
 * the private constructor, and bind returns only after all nine lookups succeed, so callers can
 * use each field without null checks.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutGroupHeaderWithAnnounceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView groupHeaderAnnounce;

  @NonNull
  public final ImageButton groupHeaderCollapse;

  @NonNull
  public final ImageButton groupHeaderPing;

  @NonNull
  public final TextView groupHeaderTitle;

  @NonNull
  public final ProgressBar groupHeaderTrafficBar;

  @NonNull
  public final FrameLayout groupHeaderTrafficContainer;

  @NonNull
  public final TextView groupHeaderTrafficText;

  @NonNull
  public final ImageButton groupHeaderUpdate;

  @NonNull
  public final TextView groupHeaderUpdateMeta;

  private LayoutGroupHeaderWithAnnounceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView groupHeaderAnnounce, @NonNull ImageButton groupHeaderCollapse,
      @NonNull ImageButton groupHeaderPing, @NonNull TextView groupHeaderTitle,
      @NonNull ProgressBar groupHeaderTrafficBar,
      @NonNull FrameLayout groupHeaderTrafficContainer, @NonNull TextView groupHeaderTrafficText,
      @NonNull ImageButton groupHeaderUpdate, @NonNull TextView groupHeaderUpdateMeta) {
    this.rootView = rootView;
    this.groupHeaderAnnounce = groupHeaderAnnounce;
    this.groupHeaderCollapse = groupHeaderCollapse;
    this.groupHeaderPing = groupHeaderPing;
    this.groupHeaderTitle = groupHeaderTitle;
    this.groupHeaderTrafficBar = groupHeaderTrafficBar;
    this.groupHeaderTrafficContainer = groupHeaderTrafficContainer;
    this.groupHeaderTrafficText = groupHeaderTrafficText;
    this.groupHeaderUpdate = groupHeaderUpdate;
    this.groupHeaderUpdateMeta = groupHeaderUpdateMeta;
  }

  /**
   * Narrowed to LinearLayout from the View type declared by ViewBinding; bind casts the root to
   * this type, so a different root fails there.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGroupHeaderWithAnnounceBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, giving a detached header with no parent layout params and
    // leaving the caller to add it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGroupHeaderWithAnnounceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; when requested, the view is added to parent on the next lines,
    // before bind resolves its children.
    View root = inflater.inflate(R.layout.layout_group_header_with_announce, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGroupHeaderWithAnnounceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field-name order from announce to update_meta and stop at the first that
    // returns null; id keeps that view's id for the message after the block.
    missingId: {
      id = R.id.group_header_announce;
      TextView groupHeaderAnnounce = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderAnnounce == null) {
        break missingId;
      }

      id = R.id.group_header_collapse;
      ImageButton groupHeaderCollapse = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderCollapse == null) {
        break missingId;
      }

      id = R.id.group_header_ping;
      ImageButton groupHeaderPing = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderPing == null) {
        break missingId;
      }

      id = R.id.group_header_title;
      TextView groupHeaderTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderTitle == null) {
        break missingId;
      }

      // The traffic bar, container and text are each resolved from the root by their own ids, so
      // bind checks only that they exist with these types, not how they are nested.
      id = R.id.group_header_traffic_bar;
      ProgressBar groupHeaderTrafficBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderTrafficBar == null) {
        break missingId;
      }

      id = R.id.group_header_traffic_container;
      FrameLayout groupHeaderTrafficContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderTrafficContainer == null) {
        break missingId;
      }

      id = R.id.group_header_traffic_text;
      TextView groupHeaderTrafficText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderTrafficText == null) {
        break missingId;
      }

      id = R.id.group_header_update;
      ImageButton groupHeaderUpdate = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderUpdate == null) {
        break missingId;
      }

      id = R.id.group_header_update_meta;
      TextView groupHeaderUpdateMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderUpdateMeta == null) {
        break missingId;
      }

      // All nine children were found; only now is the root cast to LinearLayout, so a wrong root
      // type fails with ClassCastException rather than the missing-id error.
      return new LayoutGroupHeaderWithAnnounceBinding((LinearLayout) rootView, groupHeaderAnnounce,
          groupHeaderCollapse, groupHeaderPing, groupHeaderTitle, groupHeaderTrafficBar,
          groupHeaderTrafficContainer, groupHeaderTrafficText, groupHeaderUpdate,
          groupHeaderUpdateMeta);
    }
    // Converts the failed id to its resource name, for example package:id/group_header_ping, so
    // the NullPointerException names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
