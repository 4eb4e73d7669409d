/*
 * Binds the mal_material_about_list_card tree, whose root is a MaterialCardView holding a title
 * text and a RecyclerView, to typed fields. inflate builds the tree and passes its root to bind,
 * which looks up the two children by id and throws a NullPointerException naming the first one
 * missing. The malListCard field is not looked up: it is the root view cast to MaterialCardView,
 * so it and getRoot() refer to the same object.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

public final class MalMaterialAboutListCardBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final RecyclerView malCardRecyclerview;

    /**
     * Same object as rootView, exposed under its own name.
     */
    @NonNull
    public final MaterialCardView malListCard;

    @NonNull
    public final TextView malListCardTitle;

    private MalMaterialAboutListCardBinding(
        @NonNull MaterialCardView rootView,
        @NonNull RecyclerView malCardRecyclerview,
        @NonNull MaterialCardView malListCard,
        @NonNull TextView malListCardTitle) {
        this.rootView = rootView;
        this.malCardRecyclerview = malCardRecyclerview;
        this.malListCard = malListCard;
        this.malListCardTitle = malListCardTitle;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static MalMaterialAboutListCardBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent; the caller must add the card to a container.
        return MalMaterialAboutListCardBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static MalMaterialAboutListCardBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Returns the card itself because attachToRoot is false; parent is used only for layout
        // params unless attachToParent adds it below.
        View root = inflater.inflate(R.layout.mal_material_about_list_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return MalMaterialAboutListCardBinding.bind(root);
    }

    @NonNull
    public static MalMaterialAboutListCardBinding bind(@NonNull View rootView) {
        int id;
        // Only the two real lookups can break out; the root cast between them cannot yield null,
        // since it either succeeds or throws ClassCastException.
        missingId: {
            id = R.id.mal_card_recyclerview;
            RecyclerView malCardRecyclerview = ViewBindings.findChildViewById(rootView, id);
            if (malCardRecyclerview == null) {
                break missingId;
            }

            // The root view itself is the list card.
            MaterialCardView malListCard = (MaterialCardView) rootView;

            // id is reassigned here, so a missing title breaks out with mal_list_card_title in the
            // message, not the recycler id.
            id = R.id.mal_list_card_title;
            TextView malListCardTitle = ViewBindings.findChildViewById(rootView, id);
            if (malListCardTitle == null) {
                break missingId;
            }

            // rootView is passed twice, as root and as the list card, so both constructor
            // arguments are the same card.
            return new MalMaterialAboutListCardBinding((MaterialCardView) rootView,
                malCardRecyclerview, malListCard, malListCardTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
