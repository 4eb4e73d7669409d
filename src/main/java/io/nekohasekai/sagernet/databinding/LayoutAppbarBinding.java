/*
 * Wraps the layout_appbar layout, whose root is an AppBarLayout holding a MaterialToolbar with id
 * toolbar. inflate builds the view and passes it to bind, which casts the root, looks up the
 * toolbar, and throws a NullPointerException naming the id if the toolbar is missing.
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

public final class LayoutAppbarBinding implements ViewBinding {
    /**
     * Refers to the same AppBarLayout as rootView, so the root is reachable both here and through
     * getRoot.
     */
    public final AppBarLayout appbar;
    private final AppBarLayout rootView;
    public final MaterialToolbar toolbar;

    private LayoutAppbarBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appbar, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.toolbar = toolbar;
    }

    public static LayoutAppbarBinding bind(@NonNull View rootView) {
        AppBarLayout appbar = (AppBarLayout) rootView;
        
        // The toolbar is the only child looked up. If it is absent, the message reads Missing
        // required view with ID: followed by a name of the form package:id/toolbar.
        int id = R.id.toolbar;
        MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
        if (toolbar != null) {
            return new LayoutAppbarBinding((AppBarLayout) rootView, appbar, toolbar);
        } else {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
    }

    @NonNull
    public static LayoutAppbarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAppbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates without attaching and then attaches by hand, so parent must be non-null
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.layout_appbar, parent, false);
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
