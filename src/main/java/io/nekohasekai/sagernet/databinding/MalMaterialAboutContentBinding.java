/*
 * Binds the mal_material_about_content tree, a CoordinatorLayout root holding one RecyclerView, to
 * a typed field. inflate builds the tree and passes its root to bind, which checks the single
 * child and throws a NullPointerException naming its id when it is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class MalMaterialAboutContentBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * The one required child; a binding is never built without it.
     */
    @NonNull
    public final RecyclerView malRecyclerview;

    private MalMaterialAboutContentBinding(
        @NonNull CoordinatorLayout rootView,
        @NonNull RecyclerView malRecyclerview) {
        this.rootView = rootView;
        this.malRecyclerview = malRecyclerview;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MalMaterialAboutContentBinding inflate(@NonNull LayoutInflater inflater) {
        return MalMaterialAboutContentBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static MalMaterialAboutContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the returned view as the new root rather than parent, which
        // bind needs.
        View root = inflater.inflate(R.layout.mal_material_about_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return MalMaterialAboutContentBinding.bind(root);
    }

    @NonNull
    public static MalMaterialAboutContentBinding bind(@NonNull View rootView) {
        // A single required view, so the check and throw are inline and no failing id needs to be
        // carried out of a labeled block.
        int id = R.id.mal_recyclerview;
        RecyclerView malRecyclerview = ViewBindings.findChildViewById(rootView, id);
        if (malRecyclerview == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The cast requires the layout's root to be a CoordinatorLayout.
        return new MalMaterialAboutContentBinding((CoordinatorLayout) rootView, malRecyclerview);
    }
}
