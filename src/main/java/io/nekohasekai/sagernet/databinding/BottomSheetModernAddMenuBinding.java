/*
 * Binds the bottom_sheet_modern_add_menu layout: inflate builds the view tree and bind finds its
 * single card container by ID, throwing if it is missing. The result exposes that card and the
 * root LinearLayout.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class BottomSheetModernAddMenuBinding implements ViewBinding {
    /**
     * The only child resolved by ID; bind guarantees it is non-null.
     */
    public final LinearLayout addMenuCard;
    private final LinearLayout rootView;

    private BottomSheetModernAddMenuBinding(LinearLayout rootView, LinearLayout addMenuCard) {
        this.rootView = rootView;
        this.addMenuCard = addMenuCard;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is passed, so the root's layout_ attributes are ignored and the view is returned
     * unattached.
     */
    public static BottomSheetModernAddMenuBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetModernAddMenuBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so the returned root is the layout's own view, and a true
        // attachToParent with a null parent throws at addView.
        View root = inflater.inflate(R.layout.bottom_sheet_modern_add_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BottomSheetModernAddMenuBinding bind(View rootView) {
        // Throws ClassCastException if the view with this ID is not a LinearLayout.
        LinearLayout card = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.add_menu_card);
        if (card == null) {
            int missingId = R.id.add_menu_card;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // Throws ClassCastException if the root view itself is not a LinearLayout.
        return new BottomSheetModernAddMenuBinding(
                (LinearLayout) rootView,
                card
        );
    }
}
