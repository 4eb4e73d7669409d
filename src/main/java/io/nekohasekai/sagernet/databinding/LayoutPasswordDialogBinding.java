/*
 * Binds R.layout.layout_password_dialog, whose root is a ScrollView rather than a LinearLayout,
 * and exposes a TextInputEditText and a TextView found under it. inflate builds the tree and
 * passes it to bind. bind throws a NullPointerException naming the first of the two IDs it cannot
 * find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;

public final class LayoutPasswordDialogBinding implements ViewBinding {
    /**
     * Typed as ScrollView, so getRoot returns a ScrollView and bind casts the root to that type.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextInputEditText edit;

    @NonNull
    public final TextView message;

    private LayoutPasswordDialogBinding(@NonNull ScrollView rootView,
            @NonNull TextInputEditText edit, @NonNull TextView message) {
        this.rootView = rootView;
        this.edit = edit;
        this.message = message;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutPasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutPasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout params; attaching is left to the check below.
        View root = inflater.inflate(R.layout.layout_password_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutPasswordDialogBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Both IDs come from android.R.id, and the view carrying edit must also be a
            // TextInputEditText, or assigning the lookup result throws ClassCastException.
            id = android.R.id.edit;
            TextInputEditText edit = ViewBindings.findChildViewById(rootView, id);
            if (edit == null) {
                break missingId;
            }

            id = android.R.id.message;
            TextView message = ViewBindings.findChildViewById(rootView, id);
            if (message == null) {
                break missingId;
            }

            // The root has to be a ScrollView, or this cast throws ClassCastException.
            return new LayoutPasswordDialogBinding((ScrollView) rootView, edit, message);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
