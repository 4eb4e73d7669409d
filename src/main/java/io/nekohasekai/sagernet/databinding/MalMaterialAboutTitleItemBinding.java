/*
 * Binds the mal_material_about_title_item tree, a LinearLayout with an image, a main text and a
 * description text, to typed fields. inflate builds the tree and passes its root to bind, which
 * finds the three children by id and throws a NullPointerException naming the first one missing.
 * It shares the mal_item_image and mal_item_text ids with the action-item binding but reads a
 * description from mal_item_desc instead of a subtext.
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

public final class MalMaterialAboutTitleItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Comes from mal_item_desc, the one id this binding does not share with the action-item
     * layout.
     */
    @NonNull
    public final TextView malItemDesc;

    @NonNull
    public final ImageView malItemImage;

    @NonNull
    public final TextView malItemText;

    private MalMaterialAboutTitleItemBinding(
        @NonNull LinearLayout rootView,
        @NonNull TextView malItemDesc,
        @NonNull ImageView malItemImage,
        @NonNull TextView malItemText) {
        this.rootView = rootView;
        this.malItemDesc = malItemDesc;
        this.malItemImage = malItemImage;
        this.malItemText = malItemText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MalMaterialAboutTitleItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment; the caller places getRoot() into a container.
        return MalMaterialAboutTitleItemBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static MalMaterialAboutTitleItemBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes the inflater return the inflated view, which bind uses as its
        // root.
        View root = inflater.inflate(R.layout.mal_material_about_title_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return MalMaterialAboutTitleItemBinding.bind(root);
    }

    @NonNull
    public static MalMaterialAboutTitleItemBinding bind(@NonNull View rootView) {
        int id;
        // Checks run desc, image, text; if both mal_item_image and mal_item_text were absent, the
        // image check breaks first and only its name appears in the message.
        missingId: {
            id = R.id.mal_item_desc;
            TextView malItemDesc = ViewBindings.findChildViewById(rootView, id);
            if (malItemDesc == null) {
                break missingId;
            }

            id = R.id.mal_item_image;
            ImageView malItemImage = ViewBindings.findChildViewById(rootView, id);
            if (malItemImage == null) {
                break missingId;
            }

            id = R.id.mal_item_text;
            TextView malItemText = ViewBindings.findChildViewById(rootView, id);
            if (malItemText == null) {
                break missingId;
            }

            // All three lookups succeeded; the cast requires the layout's root to be a
            // LinearLayout.
            return new MalMaterialAboutTitleItemBinding((LinearLayout) rootView, malItemDesc,
                malItemImage, malItemText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
