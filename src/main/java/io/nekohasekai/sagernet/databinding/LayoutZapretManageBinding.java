/*
 * Binds the layout_zapret_manage tree, a LinearLayout root with a switch and its title, a summary,
 * library and download status texts, a download button and a LinearLayout container, to seven
 * typed fields. inflate creates the tree and passes the root to bind, which looks up each child by
 * id in field-name order. The first child not found ends the lookups and produces a
 * NullPointerException naming its id. Only when all seven are present is the private constructor
 * called, so every field of a built binding refers to a view in that one tree.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import io.nekohasekai.sagernet.R;

public final class LayoutZapretManageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton zapretDownloadButton;

    @NonNull
    public final TextView zapretDownloadStatus;

    @NonNull
    public final TextView zapretLibraryStatus;

    /**
     * Typed as LinearLayout, so callers can add or clear child views through ViewGroup methods
     * without casting.
     */
    @NonNull
    public final LinearLayout zapretStrategiesContainer;

    @NonNull
    public final TextView zapretSummary;

    /**
     * SwitchMaterial is a CompoundButton, so its checked state and change listener come from that
     * platform type.
     */
    @NonNull
    public final SwitchMaterial zapretSwitch;

    @NonNull
    public final TextView zapretSwitchTitle;

    /**
     * Parameter order matches field order and the argument order bind uses; keep all three aligned
     * when adding or removing a view.
     */
    private LayoutZapretManageBinding(
        @NonNull LinearLayout rootView,
        @NonNull MaterialButton zapretDownloadButton,
        @NonNull TextView zapretDownloadStatus,
        @NonNull TextView zapretLibraryStatus,
        @NonNull LinearLayout zapretStrategiesContainer,
        @NonNull TextView zapretSummary,
        @NonNull SwitchMaterial zapretSwitch,
        @NonNull TextView zapretSwitchTitle) {
        this.rootView = rootView;
        this.zapretDownloadButton = zapretDownloadButton;
        this.zapretDownloadStatus = zapretDownloadStatus;
        this.zapretLibraryStatus = zapretLibraryStatus;
        this.zapretStrategiesContainer = zapretStrategiesContainer;
        this.zapretSummary = zapretSummary;
        this.zapretSwitch = zapretSwitch;
        this.zapretSwitchTitle = zapretSwitchTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutZapretManageBinding inflate(@NonNull LayoutInflater inflater) {
        return LayoutZapretManageBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutZapretManageBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes the inflater return the inflated view rather than parent; parent
        // only supplies layout params unless attachToParent adds the view below.
        View root = inflater.inflate(R.layout.layout_zapret_manage, parent, false);
        // A true flag with a null parent fails on addView, so attaching requires a real container.
        if (attachToParent) {
            parent.addView(root);
        }
        return LayoutZapretManageBinding.bind(root);
    }

    @NonNull
    public static LayoutZapretManageBinding bind(@NonNull View rootView) {
        int id;
        // Seven checks run in sequence and a failure skips the later ones; if zapret_summary and
        // zapret_switch were both absent, the fifth check breaks first, so the message names
        // zapret_summary.
        missingId: {
            id = R.id.zapret_download_button;
            MaterialButton zapretDownloadButton = ViewBindings.findChildViewById(rootView, id);
            if (zapretDownloadButton == null) {
                break missingId;
            }

            id = R.id.zapret_download_status;
            TextView zapretDownloadStatus = ViewBindings.findChildViewById(rootView, id);
            if (zapretDownloadStatus == null) {
                break missingId;
            }

            id = R.id.zapret_library_status;
            TextView zapretLibraryStatus = ViewBindings.findChildViewById(rootView, id);
            if (zapretLibraryStatus == null) {
                break missingId;
            }

            id = R.id.zapret_strategies_container;
            LinearLayout zapretStrategiesContainer = ViewBindings.findChildViewById(rootView, id);
            if (zapretStrategiesContainer == null) {
                break missingId;
            }

            id = R.id.zapret_summary;
            TextView zapretSummary = ViewBindings.findChildViewById(rootView, id);
            if (zapretSummary == null) {
                break missingId;
            }

            id = R.id.zapret_switch;
            SwitchMaterial zapretSwitch = ViewBindings.findChildViewById(rootView, id);
            if (zapretSwitch == null) {
                break missingId;
            }

            id = R.id.zapret_switch_title;
            TextView zapretSwitchTitle = ViewBindings.findChildViewById(rootView, id);
            if (zapretSwitchTitle == null) {
                break missingId;
            }

            // Reached only after all seven lookups succeed; the root cast requires the layout's
            // top element to be a LinearLayout.
            return new LayoutZapretManageBinding((LinearLayout) rootView, zapretDownloadButton,
                zapretDownloadStatus, zapretLibraryStatus, zapretStrategiesContainer, zapretSummary,
                zapretSwitch, zapretSwitchTitle);
        }
        // id still holds the value set just before the failing lookup, and getResourceName turns
        // it into its package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
