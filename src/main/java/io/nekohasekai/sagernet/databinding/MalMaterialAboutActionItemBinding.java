/*
 * Binds the mal_material_about_action_item tree, a LinearLayout with an image, a main text and a
 * subtext, to typed fields. inflate builds the tree and hands its root to bind, which finds the
 * three children by id and throws a NullPointerException naming the first one missing. The image
 * and main text ids, mal_item_image and mal_item_text, are the same ones the title-item binding
 * uses; each binding looks them up only inside its own root.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class MalMaterialAboutActionItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Field comes from the mal_action_item_subtext id, which the title-item binding does not look
     * up.
     */
    @NonNull
    public final TextView malActionItemSubtext;

    @NonNull
    public final ImageView malItemImage;

    @NonNull
    public final TextView malItemText;

    private MalMaterialAboutActionItemBinding(
        @NonNull LinearLayout rootView,
        @NonNull TextView malActionItemSubtext,
        @NonNull ImageView malItemImage,
        @NonNull TextView malItemText) {
        this.rootView = rootView;
        this.malActionItemSubtext = malActionItemSubtext;
        this.malItemImage = malItemImage;
        this.malItemText = malItemText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MalMaterialAboutActionItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent; the caller is responsible for adding the root to a container.
        return MalMaterialAboutActionItemBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static MalMaterialAboutActionItemBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Returns the inflated view itself because attachToRoot is false; attaching is done below
        // only when requested.
        View root = inflater.inflate(R.layout.mal_material_about_action_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return MalMaterialAboutActionItemBinding.bind(root);
    }

    @NonNull
    public static MalMaterialAboutActionItemBinding bind(@NonNull View rootView) {
        int id;
        // Lookups go subtext, image, text; the first null result breaks out with id naming that
        // view.
        missingId: {
            id = R.id.mal_action_item_subtext;
            TextView malActionItemSubtext = ViewBindings.findChildViewById(rootView, id);
            if (malActionItemSubtext == null) {
                break missingId;
            }

            id = R.id.mal_item_image;
            // Resolved from the shared mal_item_image id, found here only among the views under
            // this binding's root.
            ImageView malItemImage = ViewBindings.findChildViewById(rootView, id);
            if (malItemImage == null) {
                break missingId;
            }

            id = R.id.mal_item_text;
            TextView malItemText = ViewBindings.findChildViewById(rootView, id);
            if (malItemText == null) {
                break missingId;
            }

            // The root cast assumes the layout's top element is a LinearLayout; any other root
            // throws ClassCastException.
            return new MalMaterialAboutActionItemBinding((LinearLayout) rootView,
                malActionItemSubtext, malItemImage, malItemText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
