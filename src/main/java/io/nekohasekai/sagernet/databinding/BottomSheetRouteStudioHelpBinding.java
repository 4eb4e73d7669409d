/*
 * Binds the bottom_sheet_route_studio_help layout without exposing any child views. inflate builds
 * the tree and bind only checks and casts the root, so callers get nothing but getRoot().
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

public final class BottomSheetRouteStudioHelpBinding implements ViewBinding {
    private final LinearLayout rootView;

    private BottomSheetRouteStudioHelpBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static BottomSheetRouteStudioHelpBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetRouteStudioHelpBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.bottom_sheet_route_studio_help, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind looks up no IDs here, so any inflated layout whose root is a LinearLayout binds.
        return bind(root);
    }

    public static BottomSheetRouteStudioHelpBinding bind(View rootView) {
        // Explicit check, because casting null does not throw in Java; without it a null root
        // would yield a binding whose getRoot() returns null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Throws ClassCastException if the root view is not a LinearLayout.
        return new BottomSheetRouteStudioHelpBinding((LinearLayout) rootView);
    }
}
