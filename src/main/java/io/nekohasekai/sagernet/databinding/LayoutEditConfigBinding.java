/*
 * Holds typed references to the config editor layout: four action icons, the TextProcessor editor,
 * its TextScroller, the ExtendedKeyboard and the container around it. inflate builds
 * R.layout.layout_edit_config, and bind searches the root's descendants for eight IDs in a fixed
 * order. If one is missing, bind throws NullPointerException with that ID's resource name. Only
 * after all eight are found does the private constructor store them, so every field of a returned
 * binding is non-null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blacksquircle.ui.editorkit.widget.TextProcessor;
import com.blacksquircle.ui.editorkit.widget.TextScroller;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

import moe.matsuri.nb4a.ui.ExtendedKeyboard;

public final class LayoutEditConfigBinding implements ViewBinding {
  @NonNull
  public final ImageView actionFormat;

  @NonNull
  public final ImageView actionRedo;

  @NonNull
  public final ImageView actionTab;

  @NonNull
  public final ImageView actionUndo;

  @NonNull
  public final TextProcessor editor;

  @NonNull
  public final ExtendedKeyboard extendedKeyboard;

  @NonNull
  public final LinearLayout keyboardContainer;

  @NonNull
  public final TextScroller scroller;

  @NonNull
  private final LinearLayout rootView;

  private LayoutEditConfigBinding(@NonNull LinearLayout rootView, @NonNull ImageView actionFormat,
      @NonNull ImageView actionRedo, @NonNull ImageView actionTab, @NonNull ImageView actionUndo,
      @NonNull TextProcessor editor, @NonNull ExtendedKeyboard extendedKeyboard,
      @NonNull LinearLayout keyboardContainer, @NonNull TextScroller scroller) {
    this.rootView = rootView;
    this.actionFormat = actionFormat;
    this.actionRedo = actionRedo;
    this.actionTab = actionTab;
    this.actionUndo = actionUndo;
    this.editor = editor;
    this.extendedKeyboard = extendedKeyboard;
    this.keyboardContainer = keyboardContainer;
    this.scroller = scroller;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with a parent but attachToRoot false returns the layout's own root, which bind
    // needs as the view to search and cast. Attaching through the inflater would return the parent
    // instead.
    View root = inflater.inflate(R.layout.layout_edit_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEditConfigBinding bind(@NonNull View rootView) {
    int id;
    // With eight lookups, the one reported is whichever comes first in this order: action_format,
    // action_redo, action_tab, action_undo, editor, extended_keyboard, keyboard_container,
    // scroller. For example, a layout lacking both editor and scroller reports editor.
    missingId: {
      id = R.id.action_format;
      ImageView actionFormat = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (actionFormat == null) {
        break missingId;
      }

      id = R.id.action_redo;
      ImageView actionRedo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (actionRedo == null) {
        break missingId;
      }

      id = R.id.action_tab;
      ImageView actionTab = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (actionTab == null) {
        break missingId;
      }

      id = R.id.action_undo;
      ImageView actionUndo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (actionUndo == null) {
        break missingId;
      }

      id = R.id.editor;
      // The cast to TextProcessor, like the ExtendedKeyboard and TextScroller casts below, throws
      // ClassCastException if the view with this ID is of another class.
      TextProcessor editor = (TextProcessor) ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }

      id = R.id.extended_keyboard;
      ExtendedKeyboard extendedKeyboard = (ExtendedKeyboard) ViewBindings.findChildViewById(rootView, id);
      if (extendedKeyboard == null) {
        break missingId;
      }

      id = R.id.keyboard_container;
      LinearLayout keyboardContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (keyboardContainer == null) {
        break missingId;
      }

      id = R.id.scroller;
      TextScroller scroller = (TextScroller) ViewBindings.findChildViewById(rootView, id);
      if (scroller == null) {
        break missingId;
      }

      // rootView must be a LinearLayout for this cast to succeed, in addition to containing all
      // eight views.
      return new LayoutEditConfigBinding((LinearLayout) rootView, actionFormat, actionRedo,
          actionTab, actionUndo, editor, extendedKeyboard, keyboardContainer, scroller);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
