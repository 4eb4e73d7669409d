/*
 * Wraps the inset settings divider layout, which has no bound children, so the binding keeps only
 * its root, held as a plain View with no cast. Inflate creates it, and bind only checks for null
 * before wrapping.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

public final class LayoutSettingsDividerInsetBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    private LayoutSettingsDividerInsetBinding(@NonNull View rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutSettingsDividerInsetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutSettingsDividerInsetBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent true requires a non-null parent for the addView call below.
        View root = inflater.inflate(R.layout.layout_settings_divider_inset, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutSettingsDividerInsetBinding bind(@NonNull View rootView) {
        // No child lookup or cast touches rootView, so this check is what stops a null root. A
        // null root fails here with the message rootView instead of later, when the root is used.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new LayoutSettingsDividerInsetBinding(rootView);
    }
}
