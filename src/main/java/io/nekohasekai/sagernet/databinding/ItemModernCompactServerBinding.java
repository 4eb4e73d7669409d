/*
 * Binds the item_modern_compact_server layout, giving typed access to a server row's content area,
 * divider, flag, title, subtitle, ping readouts and edit, delete and ping buttons. It uses the
 * same nine picker_* IDs that ItemModernServerPickerBinding resolves, plus compact_server_content
 * and compact_server_divider. inflate creates the tree and passes the root to bind, which resolves
 * all eleven children or throws.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.PingDotsView;

import androidx.viewbinding.ViewBindings;

public final class ItemModernCompactServerBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final LinearLayout compactServerContent;

  /**
   * Held as a plain View, so no particular widget type is required for the divider.
   */
  public final View compactServerDivider;

  public final ImageButton pickerDelete;

  public final ImageButton pickerEdit;

  public final TextView pickerFlag;

  public final ImageButton pickerPingOne;

  public final PingDotsView pickerPingProgress;

  public final TextView pickerPingValue;

  public final LinearLayout pickerRowSelectArea;

  public final TextView pickerSubtitle;

  public final TextView pickerTitle;

  /**
   * Only bind calls this constructor, after every argument has passed its null check.
   */
  private ItemModernCompactServerBinding(LinearLayout rootView, LinearLayout compactServerContent,
      View compactServerDivider, ImageButton pickerDelete, ImageButton pickerEdit,
      TextView pickerFlag, ImageButton pickerPingOne, PingDotsView pickerPingProgress,
      TextView pickerPingValue, LinearLayout pickerRowSelectArea, TextView pickerSubtitle,
      TextView pickerTitle) {
    this.rootView = rootView;
    this.compactServerContent = compactServerContent;
    this.compactServerDivider = compactServerDivider;
    this.pickerDelete = pickerDelete;
    this.pickerEdit = pickerEdit;
    this.pickerFlag = pickerFlag;
    this.pickerPingOne = pickerPingOne;
    this.pickerPingProgress = pickerPingProgress;
    this.pickerPingValue = pickerPingValue;
    this.pickerRowSelectArea = pickerRowSelectArea;
    this.pickerSubtitle = pickerSubtitle;
    this.pickerTitle = pickerTitle;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload with no parent: the root is neither attached nor given container layout
   * params.
   */
  public static ItemModernCompactServerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemModernCompactServerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView means the returned root is the
    // inflated row, not the parent. A null parent with attachToParent true throws in addView.
    View root = inflater.inflate(R.layout.item_modern_compact_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemModernCompactServerBinding bind(View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // Each lookup first stores its ID in id, so breaking out leaves the failing ID for the error
      // message after the block.
      id = R.id.compact_server_content;
      LinearLayout compactServerContent = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (compactServerContent == null) {
        break missingId;
      }

      id = R.id.compact_server_divider;
      // No cast here, so whatever view carries compact_server_divider is accepted as long as it
      // exists.
      View compactServerDivider = ViewBindings.findChildViewById(rootView, id);
      if (compactServerDivider == null) {
        break missingId;
      }

      id = R.id.picker_delete;
      ImageButton pickerDelete = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (pickerDelete == null) {
        break missingId;
      }

      id = R.id.picker_edit;
      ImageButton pickerEdit = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (pickerEdit == null) {
        break missingId;
      }

      id = R.id.picker_flag;
      TextView pickerFlag = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pickerFlag == null) {
        break missingId;
      }

      id = R.id.picker_ping_one;
      ImageButton pickerPingOne = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (pickerPingOne == null) {
        break missingId;
      }

      id = R.id.picker_ping_progress;
      // The cast throws ClassCastException if the layout places another view type under
      // picker_ping_progress.
      PingDotsView pickerPingProgress = (PingDotsView) ViewBindings.findChildViewById(rootView, id);
      if (pickerPingProgress == null) {
        break missingId;
      }

      id = R.id.picker_ping_value;
      TextView pickerPingValue = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pickerPingValue == null) {
        break missingId;
      }

      id = R.id.picker_row_select_area;
      LinearLayout pickerRowSelectArea = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (pickerRowSelectArea == null) {
        break missingId;
      }

      id = R.id.picker_subtitle;
      TextView pickerSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pickerSubtitle == null) {
        break missingId;
      }

      id = R.id.picker_title;
      TextView pickerTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pickerTitle == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed; a root that is not a LinearLayout fails on
      // this cast.
      return new ItemModernCompactServerBinding((LinearLayout) rootView, compactServerContent,
          compactServerDivider, pickerDelete, pickerEdit, pickerFlag, pickerPingOne,
          pickerPingProgress, pickerPingValue, pickerRowSelectArea, pickerSubtitle, pickerTitle);
    }
    // For instance, a missing picker_title leaves id at R.id.picker_title, and the thrown message
    // ends with its resource name, such as package:id/picker_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
