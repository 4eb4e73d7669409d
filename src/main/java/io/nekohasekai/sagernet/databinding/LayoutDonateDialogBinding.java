/*
 * Gives typed references to the donate dialog's copy button and three text views. inflate builds
 * R.layout.layout_donate_dialog and passes the root to bind. bind resolves donate_copy_btn,
 * donate_fork_info, donate_wallet_address and donate_wallet_label in that order, and constructs
 * the binding only when all four exist. Callers receive the views through the public final fields
 * and the root through getRoot.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutDonateDialogBinding implements ViewBinding {
  @NonNull
  public final MaterialButton donateCopyBtn;

  @NonNull
  public final TextView donateForkInfo;

  @NonNull
  public final TextView donateWalletAddress;

  @NonNull
  public final TextView donateWalletLabel;

  @NonNull
  private final LinearLayout rootView;

  private LayoutDonateDialogBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton donateCopyBtn, @NonNull TextView donateForkInfo,
      @NonNull TextView donateWalletAddress, @NonNull TextView donateWalletLabel) {
    this.rootView = rootView;
    this.donateCopyBtn = donateCopyBtn;
    this.donateForkInfo = donateForkInfo;
    this.donateWalletAddress = donateWalletAddress;
    this.donateWalletLabel = donateWalletLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDonateDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDonateDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so the binding's root is always this freshly inflated
    // view, even when a parent is given.
    View root = inflater.inflate(R.layout.layout_donate_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDonateDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The copy button must be a MaterialButton. A plain Button with this ID would fail the cast
      // with ClassCastException rather than produce the missing-view error.
      id = R.id.donate_copy_btn;
      MaterialButton donateCopyBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (donateCopyBtn == null) {
        break missingId;
      }

      id = R.id.donate_fork_info;
      TextView donateForkInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (donateForkInfo == null) {
        break missingId;
      }

      id = R.id.donate_wallet_address;
      TextView donateWalletAddress = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (donateWalletAddress == null) {
        break missingId;
      }

      id = R.id.donate_wallet_label;
      TextView donateWalletLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (donateWalletLabel == null) {
        break missingId;
      }

      return new LayoutDonateDialogBinding((LinearLayout) rootView, donateCopyBtn, donateForkInfo,
          donateWalletAddress, donateWalletLabel);
    }
    // Only a null lookup reaches here, so id is the first of the four IDs not found. For example,
    // it is donate_wallet_address when the first two were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
