/*
 * Binds the bottom_sheet_settings_providers layout: inflate builds the view tree and bind finds
 * the single card container by ID, throwing if it is absent. Callers get that card and the root
 * LinearLayout through final fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class BottomSheetSettingsProvidersBinding implements ViewBinding {
    /**
     * Filled only after bind's null check, so it is non-null in every built binding.
     */
    public final LinearLayout providersCard;
    private final LinearLayout rootView;

    private BottomSheetSettingsProvidersBinding(LinearLayout rootView, LinearLayout providersCard) {
        this.rootView = rootView;
        this.providersCard = providersCard;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent, so the root's layout_ attributes are ignored and the view is returned unattached.
     */
    public static BottomSheetSettingsProvidersBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetSettingsProvidersBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToRoot false so the returned root is the layout's own view, and a
        // non-null parent still supplies LayoutParams.
        View root = inflater.inflate(R.layout.bottom_sheet_settings_providers, parent, false);
        // Passing true with a null parent throws at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BottomSheetSettingsProvidersBinding bind(View rootView) {
        LinearLayout card = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.providers_card);
        if (card == null) {
            int missingId = R.id.providers_card;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            // The message ends in the resource name, for example one ending in :id/providers_card.
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // Throws ClassCastException if the root view is not a LinearLayout.
        return new BottomSheetSettingsProvidersBinding(
                (LinearLayout) rootView,
                card
        );
    }
}
