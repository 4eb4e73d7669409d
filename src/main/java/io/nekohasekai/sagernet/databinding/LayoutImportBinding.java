/*
 * Wraps R.layout.layout_import, a LinearLayout root holding three CheckBoxes that are exposed as
 * final fields. inflate creates the tree and hands it to bind, which fetches the three boxes in a
 * fixed order. bind either returns a binding holding all of them or throws a NullPointerException
 * naming the first one absent. This class neither reads nor sets the boxes' checked state; that is
 * left to the caller.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutImportBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CheckBox backupConfigurations;

    @NonNull
    public final CheckBox backupRules;

    @NonNull
    public final CheckBox backupSettings;

    private LayoutImportBinding(@NonNull LinearLayout rootView,
            @NonNull CheckBox backupConfigurations, @NonNull CheckBox backupRules,
            @NonNull CheckBox backupSettings) {
        this.rootView = rootView;
        this.backupConfigurations = backupConfigurations;
        this.backupRules = backupRules;
        this.backupSettings = backupSettings;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutImportBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflate(inflater, null, false): the root is created without container
        // layout params and is left unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutImportBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_import, parent, false);
        if (attachToParent) {
            // Only reached when attachToParent is true, so parent must then be non-null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutImportBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Lookups run in this order, so if several boxes are absent the exception names
            // backup_configurations first, then backup_rules, then backup_settings.
            id = R.id.backup_configurations;
            CheckBox backupConfigurations = ViewBindings.findChildViewById(rootView, id);
            if (backupConfigurations == null) {
                break missingId;
            }

            id = R.id.backup_rules;
            CheckBox backupRules = ViewBindings.findChildViewById(rootView, id);
            if (backupRules == null) {
                break missingId;
            }

            id = R.id.backup_settings;
            CheckBox backupSettings = ViewBindings.findChildViewById(rootView, id);
            if (backupSettings == null) {
                break missingId;
            }

            // All three boxes were found; the root still has to be a LinearLayout for this cast to
            // succeed.
            return new LayoutImportBinding((LinearLayout) rootView, backupConfigurations,
                    backupRules, backupSettings);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
