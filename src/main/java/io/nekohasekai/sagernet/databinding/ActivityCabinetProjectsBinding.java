/*
 * Holds typed references to the views of the activity_cabinet_projects layout. The inflate
 * overloads build the view tree from that layout and pass its root to bind, which finds the back
 * button, footnote text and list container by ID and fails at once if any is absent. Each
 * reference is resolved once and kept in a final field, so callers read fields instead of
 * repeating lookups.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class ActivityCabinetProjectsBinding implements ViewBinding {
    public final AppCompatImageButton cabinetProjectsBack;
    public final TextView cabinetProjectsFootnote;
    public final LinearLayout cabinetProjectsList;
    /**
     * Not found by ID: bind fills it with rootView itself, so this field and getRoot() return the
     * same LinearLayout.
     */
    public final LinearLayout cabinetProjectsRoot;
    private final LinearLayout rootView;

    /**
     * Private, so bind is the only way to get an instance, and a binding never exists with a null
     * view field.
     */
    private ActivityCabinetProjectsBinding(
            LinearLayout rootView,
            AppCompatImageButton cabinetProjectsBack,
            TextView cabinetProjectsFootnote,
            LinearLayout cabinetProjectsList,
            LinearLayout cabinetProjectsRoot) {
        this.rootView = rootView;
        this.cabinetProjectsBack = cabinetProjectsBack;
        this.cabinetProjectsFootnote = cabinetProjectsFootnote;
        this.cabinetProjectsList = cabinetProjectsList;
        this.cabinetProjectsRoot = cabinetProjectsRoot;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's layout_ attributes from the XML have no parent to build
     * LayoutParams from, so they are ignored, and the view comes back unattached.
     */
    public static ActivityCabinetProjectsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCabinetProjectsBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToRoot false and attaches by hand below. The returned root is
        // the layout's own view rather than the parent, while a non-null parent still supplies
        // LayoutParams.
        View root = inflater.inflate(R.layout.activity_cabinet_projects, parent, false);
        // Passing true together with a null parent throws at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityCabinetProjectsBinding bind(View rootView) {
        // Lookups run in field order and the first missing ID throws, so views after it are never
        // checked. A view whose type differs from the field's fails the cast with
        // ClassCastException.
        AppCompatImageButton btn = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, R.id.cabinet_projects_back);
        if (btn == null) {
            int missingId = R.id.cabinet_projects_back;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            // The message names the resource, for example a missing back button reports a name
            // ending in :id/cabinet_projects_back.
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        TextView footnote = (TextView) ViewBindings.findChildViewById(rootView, R.id.cabinet_projects_footnote);
        if (footnote == null) {
            int missingId = R.id.cabinet_projects_footnote;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        LinearLayout list = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.cabinet_projects_list);
        if (list == null) {
            int missingId = R.id.cabinet_projects_list;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // Throws ClassCastException if the layout's root view is not a LinearLayout.
        LinearLayout root = (LinearLayout) rootView;
        return new ActivityCabinetProjectsBinding(
                (LinearLayout) rootView,
                btn,
                footnote,
                list,
                root
        );
    }
}
