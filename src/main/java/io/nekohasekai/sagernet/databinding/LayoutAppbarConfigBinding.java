/*
 * Binds the layout_appbar_config layout in the same way as LayoutAppbarBinding: an AppBarLayout
 * root holding one required MaterialToolbar with id toolbar. The two classes differ only in the
 * layout resource that inflate loads.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAppbarConfigBinding implements ViewBinding {
    /**
     * Same object as rootView. It is cast from the view passed to bind before the toolbar lookup,
     * so a root that is not an AppBarLayout fails with ClassCastException first.
     */
    public final AppBarLayout appbar;
    private final AppBarLayout rootView;
    public final MaterialToolbar toolbar;

    private LayoutAppbarConfigBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appbar, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.toolbar = toolbar;
    }

    public static LayoutAppbarConfigBinding bind(@NonNull View rootView) {
        AppBarLayout appbar = (AppBarLayout) rootView;
        
        int id = R.id.toolbar;
        // findChildViewById searches below the root, so the toolbar must be a descendant of the
        // app bar; an id on the root itself would not be found.
        MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
        if (toolbar != null) {
            return new LayoutAppbarConfigBinding((AppBarLayout) rootView, appbar, toolbar);
        } else {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
    }

    @NonNull
    public static LayoutAppbarConfigBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAppbarConfigBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here. Attaching happens afterwards and only when
        // attachToParent is true, and bind runs after that.
        View root = inflater.inflate(R.layout.layout_appbar_config, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public AppBarLayout getRoot() {
        return rootView;
    }

}
