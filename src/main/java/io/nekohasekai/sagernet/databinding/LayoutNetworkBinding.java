/*
 * Binds R.layout.layout_network, a LinearLayout root with a single Button, via inflate and bind;
 * bind throws a NullPointerException naming stunTest when that button is absent from the tree.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutNetworkBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button stunTest;

    private LayoutNetworkBinding(@NonNull LinearLayout rootView, @NonNull Button stunTest) {
        this.rootView = rootView;
        this.stunTest = stunTest;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutNetworkBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutNetworkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the result is the layout's root; the addView below handles
        // attaching when asked.
        View root = inflater.inflate(R.layout.layout_network, parent, false);
        // Requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutNetworkBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The button is looked up among the root's descendants; the root itself is never
            // matched.
            id = R.id.stunTest;
            Button stunTest = ViewBindings.findChildViewById(rootView, id);
            if (stunTest == null) {
                break missingId;
            }

            // A root that is not a LinearLayout makes this cast throw ClassCastException.
            return new LayoutNetworkBinding((LinearLayout) rootView, stunTest);
        }
        // id is still R.id.stunTest here, since that is the only lookup that can break.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
