/*
 * Wraps the profile wrapper layout, whose root FrameLayout is itself the content container, so
 * both fields point at the same view and bind does no child lookups. Inflate creates the layout
 * and delegates to bind, which fails only on a null root or a root that is not a FrameLayout.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

public final class LayoutProfileWrapperBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout profileContentContainer;

    private LayoutProfileWrapperBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout profileContentContainer) {
        this.rootView = rootView;
        this.profileContentContainer = profileContentContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutProfileWrapperBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutProfileWrapperBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_profile_wrapper, parent, false);
        if (attachToParent) {
            // attachToParent true needs a non-null parent, since addView is called on it directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutProfileWrapperBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // No id lookup happens here: the container is the root cast to FrameLayout, so a root of a
        // different type throws ClassCastException before construction.
        FrameLayout profileContentContainer = (FrameLayout) rootView;

        return new LayoutProfileWrapperBinding((FrameLayout) rootView, profileContentContainer);
    }
}
