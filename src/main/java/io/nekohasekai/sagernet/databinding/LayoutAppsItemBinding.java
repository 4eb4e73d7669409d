/*
 * Holds the views of one layout_apps_item row: a MaterialCardView root with an icon, a title, a
 * description and a SwitchCompat. bind casts the root first and then requires four child ids in
 * order, throwing a NullPointerException that names the first one missing. inflate builds the card
 * and binds it.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAppsItemBinding implements ViewBinding {
    /**
     * Alias of the root card, assigned by a cast rather than by an id lookup, so it is the same
     * object getRoot returns.
     */
    public final MaterialCardView content;
    public final TextView desc;
    public final SwitchCompat itemcheck;
    public final ImageView itemicon;
    private final MaterialCardView rootView;
    public final TextView title;

    private LayoutAppsItemBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView content, @NonNull TextView desc, @NonNull SwitchCompat itemcheck, @NonNull ImageView itemicon, @NonNull TextView title) {
        this.rootView = rootView;
        this.content = content;
        this.desc = desc;
        this.itemcheck = itemcheck;
        this.itemicon = itemicon;
        this.title = title;
    }

    public static LayoutAppsItemBinding bind(@NonNull View rootView) {
        // The cast comes before any lookup, so a root that is not a MaterialCardView fails with
        // ClassCastException before any id is checked.
        MaterialCardView content = (MaterialCardView) rootView;
        
        int id;
        missingId: {
            id = R.id.desc;
            TextView desc = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (desc != null) {
                // For example, if itemcheck is missing after desc was found, id is R.id.itemcheck
                // when the block ends, and itemicon and title are never looked up.
                id = R.id.itemcheck;
                SwitchCompat itemcheck = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
                if (itemcheck != null) {
                    id = R.id.itemicon;
                    ImageView itemicon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (itemicon != null) {
                        id = R.id.title;
                        TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (title != null) {
                            return new LayoutAppsItemBinding((MaterialCardView) rootView, content, desc, itemcheck, itemicon, title);
                        }
                    }
                }
            }
        }
        // getResourceName gives the package:id/entry name of the id that failed, so the message
        // identifies the missing view by name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static LayoutAppsItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAppsItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching lets parent supply layout params. The manual addView then
        // runs only when attachToParent is true, and it needs a non-null parent.
        View root = inflater.inflate(R.layout.layout_apps_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

}
