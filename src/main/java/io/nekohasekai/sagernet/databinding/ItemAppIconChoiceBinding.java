/*
 * Ties the item_app_icon_choice layout to a holder with typed references to its card, image and
 * title views. Both inflate overloads turn the layout resource into a view tree and pass its root
 * to bind. bind looks the three children up by ID and builds the instance, and it can also be
 * called alone on a view inflated elsewhere.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class ItemAppIconChoiceBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final MaterialCardView iconChoiceCard;

  public final ImageView iconChoiceImage;

  public final TextView iconChoiceTitle;

  private ItemAppIconChoiceBinding(LinearLayout rootView, MaterialCardView iconChoiceCard,
      ImageView iconChoiceImage, TextView iconChoiceTitle) {
    this.rootView = rootView;
    this.iconChoiceCard = iconChoiceCard;
    this.iconChoiceImage = iconChoiceImage;
    this.iconChoiceTitle = iconChoiceTitle;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemAppIconChoiceBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemAppIconChoiceBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater is told not to attach, so a non-null parent only lends its layout params.
    // Attachment, when asked for, is done by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_app_icon_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemAppIconChoiceBinding bind(View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      id = R.id.icon_choice_card;
      MaterialCardView iconChoiceCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (iconChoiceCard == null) {
        break missingId;
      }

      id = R.id.icon_choice_image;
      ImageView iconChoiceImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconChoiceImage == null) {
        break missingId;
      }

      id = R.id.icon_choice_title;
      TextView iconChoiceTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (iconChoiceTitle == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the root cast throws ClassCastException if
      // the top view is not a LinearLayout.
      return new ItemAppIconChoiceBinding((LinearLayout) rootView, iconChoiceCard, iconChoiceImage,
          iconChoiceTitle);
    }
    // id still names the lookup that failed: with the card found but the image missing, it holds
    // R.id.icon_choice_image here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
