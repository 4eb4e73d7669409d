/*
 * Holds the views of the layout_assets screen: a CoordinatorLayout root containing a card, a
 * SwipeRefreshLayout and a RecyclerView. bind looks up assets_card, recycler_view and
 * refresh_layout in that order and exposes the root twice, as coordinator and through getRoot. A
 * missing id stops the lookups and is reported by name in a NullPointerException.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAssetsBinding implements ViewBinding {
    public final MaterialCardView assetsCard;
    /**
     * Alias of the root, obtained by a cast rather than a lookup, so it always refers to the
     * object getRoot returns.
     */
    public final CoordinatorLayout coordinator;
    public final RecyclerView recyclerView;
    public final SwipeRefreshLayout refreshLayout;
    private final CoordinatorLayout rootView;

    private LayoutAssetsBinding(@NonNull CoordinatorLayout rootView, @NonNull MaterialCardView assetsCard, @NonNull CoordinatorLayout coordinator, @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout refreshLayout) {
        this.rootView = rootView;
        this.assetsCard = assetsCard;
        this.coordinator = coordinator;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
    }

    public static LayoutAssetsBinding bind(@NonNull View rootView) {
        
        int id;
        missingId: {
            // Lookups continue only while each one returns non-null. For example, a missing
            // recycler_view leaves id at R.id.recycler_view, so refresh_layout is never searched
            // and the message names recycler_view.
            id = R.id.assets_card;
            MaterialCardView assetsCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (assetsCard != null) {
                // The root cast happens after assets_card is found, so a root that is not a
                // CoordinatorLayout fails with ClassCastException only once that first lookup has
                // succeeded.
                CoordinatorLayout coordinator = (CoordinatorLayout) rootView;
                id = R.id.recycler_view;
                RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                if (recyclerView != null) {
                    id = R.id.refresh_layout;
                    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                    if (refreshLayout != null) {
                        return new LayoutAssetsBinding((CoordinatorLayout) rootView, assetsCard, coordinator, recyclerView, refreshLayout);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static LayoutAssetsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAssetsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach the view; parent only supplies layout params, and attaching
        // is done by the addView below when requested.
        View root = inflater.inflate(R.layout.layout_assets, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a missing view throws even though the root is already in
        // parent.
        return bind(root);
    }

    /**
     * Returns the same CoordinatorLayout that the coordinator field holds.
     */
    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

}
