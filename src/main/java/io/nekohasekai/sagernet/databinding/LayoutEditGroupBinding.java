/*
 * Exposes the group editing layout's deduplication checkbox and card, the two text input layouts
 * and their edit texts as typed fields. inflate creates R.layout.layout_edit_group, and bind
 * searches below the root for six IDs in order. It builds the binding only when every one is
 * found, and otherwise throws with the first missing ID's resource name. Each text input layout
 * and its edit text are looked up separately, so the wrapper and the field must each carry their
 * own ID.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutEditGroupBinding implements ViewBinding {
  @NonNull
  public final MaterialCheckBox deduplication;

  @NonNull
  public final MaterialCardView deduplicationCard;

  @NonNull
  public final TextInputLayout groupLinksLayout;

  @NonNull
  public final TextInputEditText groupName;

  @NonNull
  public final TextInputLayout groupNameLayout;

  @NonNull
  public final TextInputEditText groupSubscriptionLink;

  @NonNull
  private final LinearLayout rootView;

  private LayoutEditGroupBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox deduplication, @NonNull MaterialCardView deduplicationCard,
      @NonNull TextInputLayout groupLinksLayout, @NonNull TextInputEditText groupName,
      @NonNull TextInputLayout groupNameLayout, @NonNull TextInputEditText groupSubscriptionLink) {
    this.rootView = rootView;
    this.deduplication = deduplication;
    this.deduplicationCard = deduplicationCard;
    this.groupLinksLayout = groupLinksLayout;
    this.groupName = groupName;
    this.groupNameLayout = groupNameLayout;
    this.groupSubscriptionLink = groupSubscriptionLink;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root is neither given parent layout parameters nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment happens through addView only when attachToParent is true, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.layout_edit_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEditGroupBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go deduplication, deduplication_card, group_links_layout, group_name,
    // group_name_layout, group_subscription_link. A null result breaks out with id still set, so
    // if only group_name is missing, the error names group_name and the last two are never
    // searched.
    missingId: {
      id = R.id.deduplication;
      // These are Material component types, so a view with the right ID but a different class
      // fails the cast with ClassCastException.
      MaterialCheckBox deduplication = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
      if (deduplication == null) {
        break missingId;
      }

      id = R.id.deduplication_card;
      MaterialCardView deduplicationCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (deduplicationCard == null) {
        break missingId;
      }

      id = R.id.group_links_layout;
      TextInputLayout groupLinksLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (groupLinksLayout == null) {
        break missingId;
      }

      id = R.id.group_name;
      TextInputEditText groupName = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.group_name_layout;
      TextInputLayout groupNameLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (groupNameLayout == null) {
        break missingId;
      }

      id = R.id.group_subscription_link;
      TextInputEditText groupSubscriptionLink =
          (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (groupSubscriptionLink == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a tree with another root type fails here even
      // when all six children are present.
      return new LayoutEditGroupBinding((LinearLayout) rootView, deduplication, deduplicationCard,
          groupLinksLayout, groupName, groupNameLayout, groupSubscriptionLink);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
