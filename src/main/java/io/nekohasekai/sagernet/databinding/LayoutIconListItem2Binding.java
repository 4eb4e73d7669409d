/*
 * Binds R.layout.layout_icon_list_item_2 to an object exposing its LinearLayout root, one
 * ImageView and two TextViews. The inflate overloads create the tree and delegate to bind. bind
 * looks up each child and throws a NullPointerException naming the first ID it cannot find, so it
 * never returns a partly filled binding.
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

public final class LayoutIconListItem2Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView text1;

    @NonNull
    public final TextView text2;

    private LayoutIconListItem2Binding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
            @NonNull TextView text1, @NonNull TextView text2) {
        this.rootView = rootView;
        this.icon = icon;
        this.text1 = text1;
        this.text2 = text2;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutIconListItem2Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutIconListItem2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only lends layout params here; attaching is done below, so bind receives the
        // layout's root and not the parent.
        View root = inflater.inflate(R.layout.layout_icon_list_item_2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutIconListItem2Binding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // All three IDs are platform ones from android.R.id, so the layout must declare them
            // with the android: prefix for these lookups to succeed.
            id = android.R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = android.R.id.text1;
            TextView text1 = ViewBindings.findChildViewById(rootView, id);
            if (text1 == null) {
                break missingId;
            }

            id = android.R.id.text2;
            TextView text2 = ViewBindings.findChildViewById(rootView, id);
            if (text2 == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root; any other root type throws ClassCastException
            // here.
            return new LayoutIconListItem2Binding((LinearLayout) rootView, icon, text1, text2);
        }
        // For platform IDs the name carries the android package, so a missing text2 reports
        // android:id/text2.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
