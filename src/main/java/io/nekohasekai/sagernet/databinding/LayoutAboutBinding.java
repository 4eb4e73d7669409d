/*
 * Binds the layout_about layout, giving typed access to a CoordinatorLayout holder and a
 * MaterialCardView title card under a LinearLayout root. inflate creates the tree and passes it to
 * bind, which resolves both IDs or throws.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutAboutBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final CoordinatorLayout aboutFragmentHolder;

  public final MaterialCardView titleCard;

  private LayoutAboutBinding(LinearLayout rootView, CoordinatorLayout aboutFragmentHolder,
      MaterialCardView titleCard) {
    this.rootView = rootView;
    this.aboutFragmentHolder = aboutFragmentHolder;
    this.titleCard = titleCard;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutAboutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutAboutBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent only supplies layout params here; attachment is left to addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutAboutBinding bind(View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      id = R.id.about_fragment_holder;
      // The holder is resolved first, so if both views are missing the error names
      // about_fragment_holder.
      CoordinatorLayout aboutFragmentHolder = (CoordinatorLayout) ViewBindings.findChildViewById(rootView, id);
      if (aboutFragmentHolder == null) {
        break missingId;
      }

      id = R.id.title_card;
      MaterialCardView titleCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (titleCard == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; the root cast throws ClassCastException for a root
      // that is not a LinearLayout.
      return new LayoutAboutBinding((LinearLayout) rootView, aboutFragmentHolder, titleCard);
    }
    // A missing title_card, for example, leaves id at R.id.title_card, which is reported in the
    // package:id/title_card form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
