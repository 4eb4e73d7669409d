/*
 * Wraps R.layout.layout_logcat, a LinearLayout root containing a ScrollView and a TextView that
 * are exposed as final fields. inflate builds the tree and bind looks up both views. If either
 * lookup fails, bind throws a NullPointerException carrying the missing view's resource name.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutLogcatBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ScrollView scroolview;

    @NonNull
    public final TextView textview;

    private LayoutLogcatBinding(@NonNull LinearLayout rootView, @NonNull ScrollView scroolview,
            @NonNull TextView textview) {
        this.rootView = rootView;
        this.scroolview = scroolview;
        this.textview = textview;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutLogcatBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand with no parent: the root is neither attached nor given container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutLogcatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false, so the returned view is the layout's root, which bind
        // casts to LinearLayout.
        View root = inflater.inflate(R.layout.layout_logcat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutLogcatBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // scroolview is checked first, so if both views are absent only its ID appears in the
            // exception.
            id = R.id.scroolview;
            ScrollView scroolview = ViewBindings.findChildViewById(rootView, id);
            if (scroolview == null) {
                break missingId;
            }

            id = R.id.textview;
            TextView textview = ViewBindings.findChildViewById(rootView, id);
            if (textview == null) {
                break missingId;
            }

            // Both lookups succeeded; the cast throws ClassCastException if the root is not a
            // LinearLayout.
            return new LayoutLogcatBinding((LinearLayout) rootView, scroolview, textview);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
