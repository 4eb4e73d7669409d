/*
 * Binds the bottom_sheet_settings_auto_balancer layout: inflate builds the view tree and bind
 * finds the single card container by ID, throwing if it is absent. Callers get that card and the
 * root LinearLayout through final fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class BottomSheetSettingsAutoBalancerBinding implements ViewBinding {
    /**
     * Resolved by ID in bind and never null in a built binding.
     */
    public final LinearLayout autoBalancerCard;
    private final LinearLayout rootView;

    private BottomSheetSettingsAutoBalancerBinding(LinearLayout rootView, LinearLayout autoBalancerCard) {
        this.rootView = rootView;
        this.autoBalancerCard = autoBalancerCard;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent, so the root's layout_ attributes are ignored and the view is returned unattached.
     */
    public static BottomSheetSettingsAutoBalancerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetSettingsAutoBalancerBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToRoot false so bind receives the layout's own root, and a
        // non-null parent still supplies LayoutParams.
        View root = inflater.inflate(R.layout.bottom_sheet_settings_auto_balancer, parent, false);
        // Passing true with a null parent throws at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BottomSheetSettingsAutoBalancerBinding bind(View rootView) {
        LinearLayout card = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.auto_balancer_card);
        if (card == null) {
            int missingId = R.id.auto_balancer_card;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            // The message ends in the resource name, for example one ending in
            // :id/auto_balancer_card.
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // Throws ClassCastException if the root view is not a LinearLayout.
        return new BottomSheetSettingsAutoBalancerBinding(
                (LinearLayout) rootView,
                card
        );
    }
}
