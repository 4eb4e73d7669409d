/*
 * Gives typed access to the three LinearLayout cards of the bottom_sheet_settings_tunnel layout.
 * Either inflate overload builds the view tree and passes it to bind. bind looks up each card by
 * ID and returns an instance holding the root and the cards, or throws a NullPointerException
 * naming the first card it could not find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

/**
 * The constructor is private, so instances come only from bind, and every field is non-null once
 * an object exists.
 */
public final class BottomSheetSettingsTunnelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout tunnelCardProtocol;

  @NonNull
  public final LinearLayout tunnelCardRouting;

  @NonNull
  public final LinearLayout tunnelCardTrafficUpdates;

  private BottomSheetSettingsTunnelBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout tunnelCardProtocol, @NonNull LinearLayout tunnelCardRouting,
      @NonNull LinearLayout tunnelCardTrafficUpdates) {
    this.rootView = rootView;
    this.tunnelCardProtocol = tunnelCardProtocol;
    this.tunnelCardRouting = tunnelCardRouting;
    this.tunnelCardTrafficUpdates = tunnelCardTrafficUpdates;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetSettingsTunnelBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root is not attached anywhere and gets no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSettingsTunnelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the parent only supplies layout parameters. Attaching is done
    // by addView below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_settings_tunnel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetSettingsTunnelBinding bind(@NonNull View rootView) {
    int id;
    // A break out of this labelled block leaves id holding the ID whose lookup failed, and that ID
    // is turned into the error text after the block.
    missingId: {
      id = R.id.tunnel_card_protocol;
      LinearLayout tunnelCardProtocol = ViewBindings.findChildViewById(rootView, id);
      if (tunnelCardProtocol == null) {
        break missingId;
      }

      id = R.id.tunnel_card_routing;
      LinearLayout tunnelCardRouting = ViewBindings.findChildViewById(rootView, id);
      if (tunnelCardRouting == null) {
        break missingId;
      }

      id = R.id.tunnel_card_traffic_updates;
      LinearLayout tunnelCardTrafficUpdates = ViewBindings.findChildViewById(rootView, id);
      if (tunnelCardTrafficUpdates == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new BottomSheetSettingsTunnelBinding((LinearLayout) rootView, tunnelCardProtocol,
          tunnelCardRouting, tunnelCardTrafficUpdates);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
