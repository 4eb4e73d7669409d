/*
 * Binds R.layout.layout_profile, whose root is a MaterialCardView, and exposes sixteen views as
 * final fields, one of them the root card itself, held as content. inflate builds the tree and
 * delegates to bind. bind resolves each of the other fifteen views by ID in a fixed order and
 * constructs the binding only after all of them succeed. A missing child stops bind with a
 * NullPointerException naming it, and a root of the wrong type fails with ClassCastException.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.PingDotsView;

public final class LayoutProfileBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final LinearLayout container;

    /**
     * Filled from the root itself rather than from a lookup, because findChildViewById only
     * searches beneath the root and could never return it.
     */
    @NonNull
    public final MaterialCardView content;

    @NonNull
    public final LinearLayout contentLin;

    @NonNull
    public final AppCompatImageView edit;

    @NonNull
    public final TextView profileAddress;

    @NonNull
    public final TextView profileName;

    /**
     * This is an AppCompatImageButton while edit, remove and shareIcon are AppCompatImageView, so
     * the layout must use those classes or subclasses, or the assignments in bind throw
     * ClassCastException.
     */
    @NonNull
    public final AppCompatImageButton profilePingOne;

    @NonNull
    public final TextView profileStatus;

    @NonNull
    public final PingDotsView profileStatusProgress;

    @NonNull
    public final TextView profileType;

    @NonNull
    public final AppCompatImageView remove;

    @NonNull
    public final LinearLayout selectedView;

    @NonNull
    public final LinearLayout share;

    @NonNull
    public final AppCompatImageView shareIcon;

    @NonNull
    public final LinearLayout shareLayer;

    @NonNull
    public final TextView trafficText;

    /**
     * Private: only bind creates instances, and it passes the root twice, once as rootView and
     * once as content.
     */
    private LayoutProfileBinding(@NonNull MaterialCardView rootView, @NonNull LinearLayout container,
            @NonNull MaterialCardView content, @NonNull LinearLayout contentLin,
            @NonNull AppCompatImageView edit, @NonNull TextView profileAddress,
            @NonNull TextView profileName, @NonNull AppCompatImageButton profilePingOne,
            @NonNull TextView profileStatus, @NonNull PingDotsView profileStatusProgress,
            @NonNull TextView profileType, @NonNull AppCompatImageView remove,
            @NonNull LinearLayout selectedView, @NonNull LinearLayout share,
            @NonNull AppCompatImageView shareIcon, @NonNull LinearLayout shareLayer,
            @NonNull TextView trafficText) {
        this.rootView = rootView;
        this.container = container;
        this.content = content;
        this.contentLin = contentLin;
        this.edit = edit;
        this.profileAddress = profileAddress;
        this.profileName = profileName;
        this.profilePingOne = profilePingOne;
        this.profileStatus = profileStatus;
        this.profileStatusProgress = profileStatusProgress;
        this.profileType = profileType;
        this.remove = remove;
        this.selectedView = selectedView;
        this.share = share;
        this.shareIcon = shareIcon;
        this.shareLayer = shareLayer;
        this.trafficText = trafficText;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutProfileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the card from being attached during inflation, so inflate returns the card;
        // the parent, if any, only supplies its layout params.
        View root = inflater.inflate(R.layout.layout_profile, parent, false);
        if (attachToParent) {
            // With attachToParent true, parent must be non-null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutProfileBinding bind(@NonNull View rootView) {
        // id tracks the last ID looked up, so the throw below can report it.
        int id;
        missingId: {
            // container is checked before the root is cast, so a tree without container reports
            // its ID even when the root is not a MaterialCardView; once container is found, a
            // wrong root type throws ClassCastException at the cast below, before any later
            // lookup.
            id = R.id.container;
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            // The root card itself is the "content" view
            MaterialCardView content = (MaterialCardView) rootView;

            id = R.id.content_lin;
            LinearLayout contentLin = ViewBindings.findChildViewById(rootView, id);
            if (contentLin == null) {
                break missingId;
            }

            id = R.id.edit;
            AppCompatImageView edit = ViewBindings.findChildViewById(rootView, id);
            if (edit == null) {
                break missingId;
            }

            id = R.id.profile_address;
            TextView profileAddress = ViewBindings.findChildViewById(rootView, id);
            if (profileAddress == null) {
                break missingId;
            }

            id = R.id.profile_name;
            TextView profileName = ViewBindings.findChildViewById(rootView, id);
            if (profileName == null) {
                break missingId;
            }

            id = R.id.profile_ping_one;
            AppCompatImageButton profilePingOne = ViewBindings.findChildViewById(rootView, id);
            if (profilePingOne == null) {
                break missingId;
            }

            id = R.id.profile_status;
            TextView profileStatus = ViewBindings.findChildViewById(rootView, id);
            if (profileStatus == null) {
                break missingId;
            }

            id = R.id.profile_status_progress;
            // The lookup result is assigned to PingDotsView, so the view with this ID must be that
            // class or a subclass; otherwise a ClassCastException is thrown here instead of the
            // missing-ID error.
            PingDotsView profileStatusProgress = ViewBindings.findChildViewById(rootView, id);
            if (profileStatusProgress == null) {
                break missingId;
            }

            id = R.id.profile_type;
            TextView profileType = ViewBindings.findChildViewById(rootView, id);
            if (profileType == null) {
                break missingId;
            }

            id = R.id.remove;
            AppCompatImageView remove = ViewBindings.findChildViewById(rootView, id);
            if (remove == null) {
                break missingId;
            }

            id = R.id.selected_view;
            LinearLayout selectedView = ViewBindings.findChildViewById(rootView, id);
            if (selectedView == null) {
                break missingId;
            }

            id = R.id.share;
            LinearLayout share = ViewBindings.findChildViewById(rootView, id);
            if (share == null) {
                break missingId;
            }

            id = R.id.shareIcon;
            AppCompatImageView shareIcon = ViewBindings.findChildViewById(rootView, id);
            if (shareIcon == null) {
                break missingId;
            }

            id = R.id.share_layer;
            LinearLayout shareLayer = ViewBindings.findChildViewById(rootView, id);
            if (shareLayer == null) {
                break missingId;
            }

            // trafficText is the last lookup, so the exception names it only when the root cast
            // and all fourteen earlier lookups have passed.
            id = R.id.traffic_text;
            TextView trafficText = ViewBindings.findChildViewById(rootView, id);
            if (trafficText == null) {
                break missingId;
            }

            // This second cast of the root cannot fail, because the same cast already succeeded
            // for content; the argument order must match the constructor's parameter list.
            return new LayoutProfileBinding((MaterialCardView) rootView, container, content,
                    contentLin, edit, profileAddress, profileName, profilePingOne, profileStatus,
                    profileStatusProgress, profileType, remove, selectedView, share, shareIcon,
                    shareLayer, trafficText);
        }
        // For a missing PingDotsView, for example, the message ends in id/profile_status_progress.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
