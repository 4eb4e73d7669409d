/*
 * Gives typed access to the card, message, title and the positive and negative buttons of the
 * dialog_glass_confirm layout, under a FrameLayout root. inflate builds the views from that layout
 * and passes the root to bind. bind finds the five children by ID, one after another. It either
 * returns a fully populated binding or throws a NullPointerException naming the first ID it failed
 * to find. Callers hold the returned object and read the public fields directly.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

public final class DialogGlassConfirmBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout glassDialogCard;

  @NonNull
  public final TextView glassDialogMessage;

  /**
   * The two buttons are separate fields, so callers attach a distinct listener to each; nothing
   * here ties them together.
   */
  @NonNull
  public final MaterialButton glassDialogNegative;

  @NonNull
  public final MaterialButton glassDialogPositive;

  @NonNull
  public final TextView glassDialogTitle;

  private DialogGlassConfirmBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout glassDialogCard, @NonNull TextView glassDialogMessage,
      @NonNull MaterialButton glassDialogNegative, @NonNull MaterialButton glassDialogPositive,
      @NonNull TextView glassDialogTitle) {
    this.rootView = rootView;
    this.glassDialogCard = glassDialogCard;
    this.glassDialogMessage = glassDialogMessage;
    this.glassDialogNegative = glassDialogNegative;
    this.glassDialogPositive = glassDialogPositive;
    this.glassDialogTitle = glassDialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGlassConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // The result is detached and its root's layout attributes are not resolved against a
    // container, because no parent is supplied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGlassConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that the parent, when given, only shapes layout
    // parameters; the following addView does the real attach and throws on a null parent if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_glass_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGlassConfirmBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup overwrites id before searching, so when a break fires, id names exactly the view
    // that was not found. Example: if every view except glass_dialog_negative exists, the block
    // exits at the third check with id equal to glass_dialog_negative.
    missingId: {
      id = R.id.glass_dialog_card;
      LinearLayout glassDialogCard = ViewBindings.findChildViewById(rootView, id);
      if (glassDialogCard == null) {
        break missingId;
      }

      id = R.id.glass_dialog_message;
      TextView glassDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (glassDialogMessage == null) {
        break missingId;
      }

      id = R.id.glass_dialog_negative;
      MaterialButton glassDialogNegative = ViewBindings.findChildViewById(rootView, id);
      if (glassDialogNegative == null) {
        break missingId;
      }

      id = R.id.glass_dialog_positive;
      MaterialButton glassDialogPositive = ViewBindings.findChildViewById(rootView, id);
      if (glassDialogPositive == null) {
        break missingId;
      }

      id = R.id.glass_dialog_title;
      TextView glassDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (glassDialogTitle == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the cast needs the layout's root to be a
      // FrameLayout.
      return new DialogGlassConfirmBinding((FrameLayout) rootView, glassDialogCard,
          glassDialogMessage, glassDialogNegative, glassDialogPositive, glassDialogTitle);
    }
    // Only a missing required view reaches this point, and the thrown message carries that view's
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
