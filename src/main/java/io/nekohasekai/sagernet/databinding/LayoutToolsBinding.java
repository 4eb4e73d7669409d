/*
 * Binds the layout_tools view tree, a LinearLayout holding a ViewPager2 and a TabLayout, to typed
 * public fields so callers do not repeat findViewById lookups. Both inflate overloads lead to
 * bind, which finds each child by id and either builds the binding or throws a
 * NullPointerException naming the first id it could not find. The fields are final and set once,
 * so a binding stays tied to the tree it was built from.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutToolsBinding implements ViewBinding {
    /**
     * Kept private and returned through getRoot, which narrows the ViewBinding return type to
     * LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ViewPager2 toolsPager;

    @NonNull
    public final TabLayout toolsTab;

    private LayoutToolsBinding(
        @NonNull LinearLayout rootView,
        @NonNull ViewPager2 toolsPager,
        @NonNull TabLayout toolsTab) {
        this.rootView = rootView;
        this.toolsPager = toolsPager;
        this.toolsTab = toolsTab;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutToolsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no container to resolve the root's layout_*
        // attributes against, so they are dropped until the view is added somewhere.
        return LayoutToolsBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutToolsBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater returns the inflated view, not parent, and that
        // view is what bind needs as its root; parent still supplies layout params, and attaching
        // is done by hand below.
        View root = inflater.inflate(R.layout.layout_tools, parent, false);
        // Passing true with a null parent fails on this call, so a caller that asks to attach must
        // supply a parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return LayoutToolsBinding.bind(root);
    }

    @NonNull
    public static LayoutToolsBinding bind(@NonNull View rootView) {
        int id;
        // id is set before every lookup, so after a break it still holds the id that failed; a
        // layout lacking tools_tab breaks at the second check and the message names tools_tab.
        missingId: {
            id = R.id.tools_pager;
            ViewPager2 toolsPager = ViewBindings.findChildViewById(rootView, id);
            if (toolsPager == null) {
                break missingId;
            }

            id = R.id.tools_tab;
            TabLayout toolsTab = ViewBindings.findChildViewById(rootView, id);
            if (toolsTab == null) {
                break missingId;
            }

            return new LayoutToolsBinding((LinearLayout) rootView, toolsPager, toolsTab);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
