/*
 * Binds the settings activity layout, a LinearLayout root with a RecyclerView and a
 * FragmentContainerView. Inflate creates the layout and hands it to bind, which looks up
 * configuration_list and then settings. bind throws a NullPointerException named after the first
 * of these that is missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutSettingsActivityBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as a plain RecyclerView, so a layout that uses a RecyclerView subclass under this id
     * still passes the cast.
     */
    @NonNull
    public final RecyclerView configurationList;

    @NonNull
    public final FragmentContainerView settings;

    private LayoutSettingsActivityBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView configurationList, @NonNull FragmentContainerView settings) {
        this.rootView = rootView;
        this.configurationList = configurationList;
        this.settings = settings;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutSettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutSettingsActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies layout params. Attaching is done separately below and also
        // needs that parent to be non-null.
        View root = inflater.inflate(R.layout.layout_settings_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutSettingsActivityBinding bind(@NonNull View rootView) {
        int id;
        // On a failed lookup, id keeps the missing id. For example, if only settings is absent,
        // configuration_list resolves first and the message names settings.
        missingId: {
            id = R.id.configuration_list;
            RecyclerView configurationList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (configurationList == null) {
                break missingId;
            }

            id = R.id.settings;
            FragmentContainerView settings = (FragmentContainerView) ViewBindings.findChildViewById(rootView, id);
            if (settings == null) {
                break missingId;
            }

            // Requires the root to be a LinearLayout, otherwise the cast throws
            // ClassCastException.
            return new LayoutSettingsActivityBinding((LinearLayout) rootView, configurationList,
                    settings);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
