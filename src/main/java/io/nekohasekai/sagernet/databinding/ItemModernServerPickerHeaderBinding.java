/*
 * Binds the item_modern_server_picker_header layout, exposing a header's title, meta text and
 * update progress bar, plus its collapse, ping, update, open-link and delete buttons, as typed
 * fields. The two inflate overloads share one path into bind. bind resolves the eight IDs in a
 * fixed order and throws on the first one it cannot find, so a returned instance has no null
 * fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class ItemModernServerPickerHeaderBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageButton pickerHeaderCollapse;

  public final ImageButton pickerHeaderDeleteSub;

  public final TextView pickerHeaderMeta;

  public final ImageButton pickerHeaderOpenSubLink;

  public final ImageButton pickerHeaderPingGroup;

  public final TextView pickerHeaderTitle;

  public final ProgressBar pickerHeaderUpdateProgress;

  public final ImageButton pickerHeaderUpdateSub;

  /**
   * Reached only from bind, after each of the eight lookups has returned a view.
   */
  private ItemModernServerPickerHeaderBinding(LinearLayout rootView,
      ImageButton pickerHeaderCollapse, ImageButton pickerHeaderDeleteSub,
      TextView pickerHeaderMeta, ImageButton pickerHeaderOpenSubLink,
      ImageButton pickerHeaderPingGroup, TextView pickerHeaderTitle,
      ProgressBar pickerHeaderUpdateProgress, ImageButton pickerHeaderUpdateSub) {
    this.rootView = rootView;
    this.pickerHeaderCollapse = pickerHeaderCollapse;
    this.pickerHeaderDeleteSub = pickerHeaderDeleteSub;
    this.pickerHeaderMeta = pickerHeaderMeta;
    this.pickerHeaderOpenSubLink = pickerHeaderOpenSubLink;
    this.pickerHeaderPingGroup = pickerHeaderPingGroup;
    this.pickerHeaderTitle = pickerHeaderTitle;
    this.pickerHeaderUpdateProgress = pickerHeaderUpdateProgress;
    this.pickerHeaderUpdateSub = pickerHeaderUpdateSub;
  }

  /**
   * Returns the root as a LinearLayout rather than the View declared by ViewBinding.
   */
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument overload with a null parent and no attach.
   */
  public static ItemModernServerPickerHeaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemModernServerPickerHeaderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot false limits parent to supplying layout params, so this call returns the header
    // root. addView below attaches it and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_modern_server_picker_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemModernServerPickerHeaderBinding bind(View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // Setting id before each lookup is what lets the code after the block name the missing view.
      id = R.id.picker_header_collapse;
      ImageButton pickerHeaderCollapse = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (pickerHeaderCollapse == null) {
        break missingId;
      }

      id = R.id.picker_header_delete_sub;
      ImageButton pickerHeaderDeleteSub = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (pickerHeaderDeleteSub == null) {
        break missingId;
      }

      id = R.id.picker_header_meta;
      TextView pickerHeaderMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pickerHeaderMeta == null) {
        break missingId;
      }

      id = R.id.picker_header_open_sub_link;
      ImageButton pickerHeaderOpenSubLink = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (pickerHeaderOpenSubLink == null) {
        break missingId;
      }

      id = R.id.picker_header_ping_group;
      ImageButton pickerHeaderPingGroup = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (pickerHeaderPingGroup == null) {
        break missingId;
      }

      id = R.id.picker_header_title;
      TextView pickerHeaderTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pickerHeaderTitle == null) {
        break missingId;
      }

      id = R.id.picker_header_update_progress;
      // This and the other casts assume the declared widget types; a mismatch throws
      // ClassCastException instead of the missing-view message.
      ProgressBar pickerHeaderUpdateProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (pickerHeaderUpdateProgress == null) {
        break missingId;
      }

      id = R.id.picker_header_update_sub;
      ImageButton pickerHeaderUpdateSub = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (pickerHeaderUpdateSub == null) {
        break missingId;
      }

      // Every lookup succeeded; casting the root fails if the layout's top view is not a
      // LinearLayout.
      return new ItemModernServerPickerHeaderBinding((LinearLayout) rootView, pickerHeaderCollapse,
          pickerHeaderDeleteSub, pickerHeaderMeta, pickerHeaderOpenSubLink, pickerHeaderPingGroup,
          pickerHeaderTitle, pickerHeaderUpdateProgress, pickerHeaderUpdateSub);
    }
    // With picker_header_ping_group absent, for example, id is R.id.picker_header_ping_group, and
    // the message names it in the package:id/entry form returned by getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
