/*
 * Holds the view tree of R.layout.layout_icon_crop and exposes its LinearLayout root and four
 * child views as final fields, so callers reach them without their own lookups. Both inflate
 * overloads build the tree and pass it to bind, and bind can also take a tree inflated elsewhere.
 * bind resolves every child by ID before constructing, so a returned binding never has a null
 * field. The first ID that cannot be found ends the call with a NullPointerException.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutIconCropBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout iconCropArea;

    @NonNull
    public final AppCompatImageButton iconCropBack;

    @NonNull
    public final LinearLayout iconCropControls;

    @NonNull
    public final LinearLayout iconCropHeader;

    private LayoutIconCropBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout iconCropArea,
            @NonNull AppCompatImageButton iconCropBack, @NonNull LinearLayout iconCropControls,
            @NonNull LinearLayout iconCropHeader) {
        this.rootView = rootView;
        this.iconCropArea = iconCropArea;
        this.iconCropBack = iconCropBack;
        this.iconCropControls = iconCropControls;
        this.iconCropHeader = iconCropHeader;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutIconCropBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no container layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutIconCropBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With false here, inflate returns the layout's own root rather than the parent; a given
        // parent still supplies the layout params for that root.
        View root = inflater.inflate(R.layout.layout_icon_crop, parent, false);
        // parent must be non-null whenever attachToParent is true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutIconCropBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so after a break it names the view that was not found.
        int id;
        missingId: {
            id = R.id.icon_crop_area;
            FrameLayout iconCropArea = ViewBindings.findChildViewById(rootView, id);
            if (iconCropArea == null) {
                break missingId;
            }

            id = R.id.icon_crop_back;
            AppCompatImageButton iconCropBack = ViewBindings.findChildViewById(rootView, id);
            if (iconCropBack == null) {
                break missingId;
            }

            id = R.id.icon_crop_controls;
            LinearLayout iconCropControls = ViewBindings.findChildViewById(rootView, id);
            if (iconCropControls == null) {
                break missingId;
            }

            id = R.id.icon_crop_header;
            LinearLayout iconCropHeader = ViewBindings.findChildViewById(rootView, id);
            if (iconCropHeader == null) {
                break missingId;
            }

            // Reached only when all four lookups succeed; the root must itself be a LinearLayout
            // or this cast throws ClassCastException.
            return new LayoutIconCropBinding((LinearLayout) rootView, iconCropArea, iconCropBack,
                    iconCropControls, iconCropHeader);
        }
        // getResourceName gives the package:type/entry form, so a missing icon_crop_back yields a
        // message ending in id/icon_crop_back.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
