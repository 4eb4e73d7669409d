/*
 * Gives typed access to the first-launch hint layout, a FrameLayout root holding a hint card with
 * a title, body text and a continue button. The one-argument inflate delegates to the
 * three-argument one, which inflates, optionally attaches, then calls bind; bind resolves the four
 * children by id and throws on the first missing one.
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

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutFirstLaunchHintBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnContinue;

  @NonNull
  public final LinearLayout hintCard;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextView hintTitle;

  private LayoutFirstLaunchHintBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnContinue, @NonNull LinearLayout hintCard,
      @NonNull TextView hintText, @NonNull TextView hintTitle) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.hintCard = hintCard;
    this.hintText = hintText;
    this.hintTitle = hintTitle;
  }

  /**
   * Returns the FrameLayout the binding was built on; it is the view to add to a container when
   * inflate was called without attaching.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFirstLaunchHintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFirstLaunchHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the view afterwards lets the inflater use
    // parent for layout params while this method keeps control of when the view joins parent.
    View root = inflater.inflate(R.layout.layout_first_launch_hint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFirstLaunchHintBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break leaves the block with id still set to the view just searched, which the code
    // after the block turns into the error message.
    missingId: {
      id = R.id.btn_continue;
      MaterialButton btnContinue = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.hint_card;
      LinearLayout hintCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (hintCard == null) {
        break missingId;
      }

      id = R.id.hint_text;
      TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.hint_title;
      TextView hintTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hintTitle == null) {
        break missingId;
      }

      return new LayoutFirstLaunchHintBinding((FrameLayout) rootView, btnContinue, hintCard,
          hintText, hintTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
