/*
 * Binds the bottom_sheet_settings_core_params layout: inflate builds the view tree and bind finds
 * the single card container by ID, throwing if it is missing. The card and the root LinearLayout
 * are then held in final fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class BottomSheetSettingsCoreParamsBinding implements ViewBinding {
    /**
     * Set only by bind after its null check, so it is never null in a built binding.
     */
    public final LinearLayout coreParamsCard;
    private final LinearLayout rootView;

    private BottomSheetSettingsCoreParamsBinding(LinearLayout rootView, LinearLayout coreParamsCard) {
        this.rootView = rootView;
        this.coreParamsCard = coreParamsCard;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so the root's layout_ attributes are ignored and the view comes back
     * unattached.
     */
    public static BottomSheetSettingsCoreParamsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetSettingsCoreParamsBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so bind always gets the layout's own root, and a non-null
        // parent still supplies LayoutParams.
        View root = inflater.inflate(R.layout.bottom_sheet_settings_core_params, parent, false);
        // A true attachToParent with a null parent throws at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BottomSheetSettingsCoreParamsBinding bind(View rootView) {
        LinearLayout card = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.core_params_card);
        if (card == null) {
            int missingId = R.id.core_params_card;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            // The message ends in the resource name, for example one ending in
            // :id/core_params_card.
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // Throws ClassCastException if the root view is not a LinearLayout.
        return new BottomSheetSettingsCoreParamsBinding(
                (LinearLayout) rootView,
                card
        );
    }
}
