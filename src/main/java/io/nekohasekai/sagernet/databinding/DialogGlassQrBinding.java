/*
 * Gives typed access to the card, close button, image and title of the dialog_glass_qr layout,
 * whose root is a FrameLayout. Inflation and binding are split so that callers can either inflate
 * the layout here or bind a view tree they already have. bind checks the four IDs in order and
 * stops at the first absent one.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

/**
 * All fields are final and set once by the private constructor, so a binding always points at the
 * same view instances it was built with.
 */
public final class DialogGlassQrBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout glassQrCard;

  @NonNull
  public final MaterialButton glassQrClose;

  /**
   * The image view is exposed as a plain ImageView; nothing here sets its content.
   */
  @NonNull
  public final ImageView glassQrImage;

  @NonNull
  public final TextView glassQrTitle;

  private DialogGlassQrBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout glassQrCard, @NonNull MaterialButton glassQrClose,
      @NonNull ImageView glassQrImage, @NonNull TextView glassQrTitle) {
    this.rootView = rootView;
    this.glassQrCard = glassQrCard;
    this.glassQrClose = glassQrClose;
    this.glassQrImage = glassQrImage;
    this.glassQrTitle = glassQrTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGlassQrBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload for callers with no container: the view is created unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGlassQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and then attaches manually, so the parent affects layout
    // parameters while attachment stays under the attachToParent flag; a null parent with a true
    // flag throws at addView.
    View root = inflater.inflate(R.layout.dialog_glass_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGlassQrBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run close, card, image, title in the written order; the label lets any failure skip
    // the constructor and fall through to the shared error path with id still set to the failing
    // ID.
    missingId: {
      id = R.id.glass_qr_card;
      LinearLayout glassQrCard = ViewBindings.findChildViewById(rootView, id);
      if (glassQrCard == null) {
        break missingId;
      }

      id = R.id.glass_qr_close;
      MaterialButton glassQrClose = ViewBindings.findChildViewById(rootView, id);
      if (glassQrClose == null) {
        break missingId;
      }

      id = R.id.glass_qr_image;
      ImageView glassQrImage = ViewBindings.findChildViewById(rootView, id);
      if (glassQrImage == null) {
        break missingId;
      }

      id = R.id.glass_qr_title;
      TextView glassQrTitle = ViewBindings.findChildViewById(rootView, id);
      if (glassQrTitle == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; otherwise ClassCastException is thrown before any
      // binding exists.
      return new DialogGlassQrBinding((FrameLayout) rootView, glassQrCard, glassQrClose,
          glassQrImage, glassQrTitle);
    }
    // Builds the error message from the resource name of the ID left in id, so a missing
    // glass_qr_image, for example, is reported by that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
