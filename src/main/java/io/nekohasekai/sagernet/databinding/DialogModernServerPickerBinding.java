/*
 * Gives typed access to the list, title and tab views of the dialog_modern_server_picker layout,
 * whose root is a LinearLayout. Only the RecyclerView and the title are required. The two tab
 * labels and their container are looked up but may be absent, and then the binding still succeeds
 * with those fields set to null. inflate and bind work as a pair: inflate builds the views and
 * bind resolves the IDs.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

/**
 * Both required and optional views are final fields, so the null state of an optional tab is fixed
 * for the life of the binding.
 */
public final class DialogModernServerPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView pickerList;

  @NonNull
  public final TextView pickerSheetTitle;

  /**
   * May be null, so every caller must check this field, and the two tab fields below, before using
   * them.
   */
  @Nullable
  public final TextView pickerTabManual;

  @Nullable
  public final TextView pickerTabSubs;

  @Nullable
  public final LinearLayout pickerTabs;

  private DialogModernServerPickerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView pickerList, @NonNull TextView pickerSheetTitle,
      @Nullable TextView pickerTabManual, @Nullable TextView pickerTabSubs,
      @Nullable LinearLayout pickerTabs) {
    this.rootView = rootView;
    this.pickerList = pickerList;
    this.pickerSheetTitle = pickerSheetTitle;
    this.pickerTabManual = pickerTabManual;
    this.pickerTabSubs = pickerTabSubs;
    this.pickerTabs = pickerTabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogModernServerPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent, so no layout parameters and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogModernServerPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; the explicit addView below does the attaching and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_modern_server_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogModernServerPickerBinding bind(@NonNull View rootView) {
    int id;
    // Only the first two lookups can break out of the block, so the error message can only ever
    // name picker_list or picker_sheet_title.
    missingId: {
      id = R.id.picker_list;
      RecyclerView pickerList = ViewBindings.findChildViewById(rootView, id);
      if (pickerList == null) {
        break missingId;
      }

      id = R.id.picker_sheet_title;
      TextView pickerSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (pickerSheetTitle == null) {
        break missingId;
      }

      // The tab views are optional and may be null.
      TextView pickerTabManual = ViewBindings.findChildViewById(rootView, R.id.picker_tab_manual);

      // These optional lookups do not update id and have no null check, so their absence never
      // reaches the error path.
      TextView pickerTabSubs = ViewBindings.findChildViewById(rootView, R.id.picker_tab_subs);

      LinearLayout pickerTabs = ViewBindings.findChildViewById(rootView, R.id.picker_tabs);

      // Built whenever the two required views exist, including when all three tab views came back
      // null.
      return new DialogModernServerPickerBinding((LinearLayout) rootView, pickerList,
          pickerSheetTitle, pickerTabManual, pickerTabSubs, pickerTabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
