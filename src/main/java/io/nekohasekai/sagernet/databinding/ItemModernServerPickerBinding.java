/*
 * Binds the item_modern_server_picker layout to a holder of nine typed views for one server row:
 * flag, title, subtitle, ping value and progress, the row's selectable area, and the edit, delete
 * and ping buttons. inflate turns the resource into a tree and calls bind. bind resolves the nine
 * IDs one by one and returns an instance only when all are present.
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

public final class ItemModernServerPickerBinding implements ViewBinding {
  /**
   * Private root, read through getRoot; typed as LinearLayout because bind casts the inflated root
   * to that class.
   */
  private final LinearLayout rootView;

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
   * Private, so bind's null checks are the only path to an instance.
   */
  private ItemModernServerPickerBinding(LinearLayout rootView, ImageButton pickerDelete,
      ImageButton pickerEdit, TextView pickerFlag, ImageButton pickerPingOne,
      PingDotsView pickerPingProgress, TextView pickerPingValue, LinearLayout pickerRowSelectArea,
      TextView pickerSubtitle, TextView pickerTitle) {
    this.rootView = rootView;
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

  public static ItemModernServerPickerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemModernServerPickerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating without attaching and then calling addView makes the return value the row itself.
    // When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.item_modern_server_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemModernServerPickerBinding bind(View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // The order of these blocks decides which ID is reported when several are missing: only the
      // first failure is named.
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
      // A wrong widget type under picker_ping_progress surfaces as ClassCastException on this
      // cast, not as the missing-view error.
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

      // All nine lookups succeeded; the root must be a LinearLayout for this cast to pass.
      return new ItemModernServerPickerBinding((LinearLayout) rootView, pickerDelete, pickerEdit,
          pickerFlag, pickerPingOne, pickerPingProgress, pickerPingValue, pickerRowSelectArea,
          pickerSubtitle, pickerTitle);
    }
    // If picker_delete is found but picker_edit is not, id is R.id.picker_edit, and
    // getResourceName turns it into a name like package:id/picker_edit for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
