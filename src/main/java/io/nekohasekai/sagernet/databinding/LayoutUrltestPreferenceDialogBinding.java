/*
 * Binds the layout_urltest_preference_dialog tree, whose root is a ScrollView rather than a
 * LinearLayout, to four typed fields: a LinearLayout container, a TextInputLayout and two
 * TextInputEditText fields. inflate produces the tree and bind resolves each child by id before
 * building the binding. One of the fields is found through the platform id android.R.id.edit
 * rather than an id of this app. A missing child aborts binding with a NullPointerException
 * carrying its resource name.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

public final class LayoutUrltestPreferenceDialogBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout concurrentLayout;

    /**
     * Bound from android.R.id.edit, so the field name follows the platform id rather than an
     * app-specific one.
     */
    @NonNull
    public final TextInputEditText edit;

    @NonNull
    public final TextInputEditText editConcurrent;

    @NonNull
    public final TextInputLayout inputLayout;

    private LayoutUrltestPreferenceDialogBinding(
        @NonNull ScrollView rootView,
        @NonNull LinearLayout concurrentLayout,
        @NonNull TextInputEditText edit,
        @NonNull TextInputEditText editConcurrent,
        @NonNull TextInputLayout inputLayout) {
        this.rootView = rootView;
        this.concurrentLayout = concurrentLayout;
        this.edit = edit;
        this.editConcurrent = editConcurrent;
        this.inputLayout = inputLayout;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutUrltestPreferenceDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return LayoutUrltestPreferenceDialogBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutUrltestPreferenceDialogBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflated view is returned because attachToRoot is false; parent is only consulted
        // for layout params unless the flag below attaches it.
        View root = inflater.inflate(R.layout.layout_urltest_preference_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return LayoutUrltestPreferenceDialogBinding.bind(root);
    }

    @NonNull
    public static LayoutUrltestPreferenceDialogBinding bind(@NonNull View rootView) {
        int id;
        // Each id assignment precedes its lookup, so the throw after the block reports exactly the
        // lookup that broke out.
        missingId: {
            id = R.id.concurrent_layout;
            LinearLayout concurrentLayout = ViewBindings.findChildViewById(rootView, id);
            if (concurrentLayout == null) {
                break missingId;
            }

            // A platform id, not one from the app's R class; the layout must declare
            // @android:id/edit for this lookup to succeed, and on failure getResourceName reports
            // it under the android package.
            id = android.R.id.edit;
            TextInputEditText edit = ViewBindings.findChildViewById(rootView, id);
            if (edit == null) {
                break missingId;
            }

            id = R.id.edit_concurrent;
            TextInputEditText editConcurrent = ViewBindings.findChildViewById(rootView, id);
            if (editConcurrent == null) {
                break missingId;
            }

            id = R.id.input_layout;
            TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
            if (inputLayout == null) {
                break missingId;
            }

            // Casts the root to ScrollView; a different root element would throw
            // ClassCastException here.
            return new LayoutUrltestPreferenceDialogBinding((ScrollView) rootView, concurrentLayout,
                edit, editConcurrent, inputLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
