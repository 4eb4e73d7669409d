/*
 * Gives typed access to the cancel button, card, choice container and title of the
 * dialog_glass_choice layout. The root is a FrameLayout. inflate builds the view tree and hands it
 * to bind. bind resolves the four views by ID, in a fixed order, before it constructs the object,
 * so a returned binding always has every reference set.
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

/**
 * Immutable after construction: all references are final, and the only way to get an instance is
 * through bind.
 */
public final class DialogGlassChoiceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton glassDialogCancel;

  @NonNull
  public final LinearLayout glassDialogCard;

  @NonNull
  public final LinearLayout glassDialogChoices;

  @NonNull
  public final TextView glassDialogTitle;

  private DialogGlassChoiceBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton glassDialogCancel, @NonNull LinearLayout glassDialogCard,
      @NonNull LinearLayout glassDialogChoices, @NonNull TextView glassDialogTitle) {
    this.rootView = rootView;
    this.glassDialogCancel = glassDialogCancel;
    this.glassDialogCard = glassDialogCard;
    this.glassDialogChoices = glassDialogChoices;
    this.glassDialogTitle = glassDialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGlassChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGlassChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout parameters only; attaching happens through the explicit
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_glass_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGlassChoiceBinding bind(@NonNull View rootView) {
    int id;
    // The checks run in the order written, and the first failure ends the block. For example, if
    // both glass_dialog_cancel and glass_dialog_title are absent, only glass_dialog_cancel is
    // named, because it is checked first.
    missingId: {
      id = R.id.glass_dialog_cancel;
      MaterialButton glassDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (glassDialogCancel == null) {
        break missingId;
      }

      id = R.id.glass_dialog_card;
      LinearLayout glassDialogCard = ViewBindings.findChildViewById(rootView, id);
      if (glassDialogCard == null) {
        break missingId;
      }

      id = R.id.glass_dialog_choices;
      LinearLayout glassDialogChoices = ViewBindings.findChildViewById(rootView, id);
      if (glassDialogChoices == null) {
        break missingId;
      }

      id = R.id.glass_dialog_title;
      TextView glassDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (glassDialogTitle == null) {
        break missingId;
      }

      // Casting assumes the layout's root is a FrameLayout; a different root type fails with
      // ClassCastException.
      return new DialogGlassChoiceBinding((FrameLayout) rootView, glassDialogCancel,
          glassDialogCard, glassDialogChoices, glassDialogTitle);
    }
    // Converts the numeric ID left in id into its full resource name, so the exception text shows
    // a readable identifier rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
