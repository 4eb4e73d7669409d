/*
 * Holds typed references to the views of the profile list layout, so callers reach the fast-scroll
 * list and the empty-hint card and text without repeated id lookups. Either inflate overload
 * creates the layout and hands its root to bind, which resolves each required child and builds one
 * binding whose fields never change. Callers that already hold an inflated root call bind
 * directly.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutProfileListBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FastScrollRecyclerView configurationList;

    @NonNull
    public final MaterialCardView profileEmptyHintCard;

    @NonNull
    public final TextView profileEmptyHintText;

    private LayoutProfileListBinding(@NonNull FrameLayout rootView, @NonNull FastScrollRecyclerView configurationList, @NonNull MaterialCardView profileEmptyHintCard, @NonNull TextView profileEmptyHintText) {
        this.rootView = rootView;
        this.configurationList = configurationList;
        this.profileEmptyHintCard = profileEmptyHintCard;
        this.profileEmptyHintText = profileEmptyHintText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutProfileListBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so LayoutInflater does not apply the layout params declared on the XML
        // root; use the three-argument overload to get them from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutProfileListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates detached and attaches by hand below, while a given parent still supplies
        // the root's layout params. attachToParent true with a null parent reaches addView on null
        // and throws.
        View root = inflater.inflate(R.layout.layout_profile_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutProfileListBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block is left by break as soon as a lookup fails, with id still holding the
        // id that failed; only the path where every lookup succeeds returns from inside it.
        missingId: {
            id = R.id.configuration_list;
            FastScrollRecyclerView configurationList = (FastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (configurationList == null) {
                break missingId;
            }

            id = R.id.profile_empty_hint_card;
            MaterialCardView profileEmptyHintCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (profileEmptyHintCard == null) {
                break missingId;
            }

            id = R.id.profile_empty_hint_text;
            TextView profileEmptyHintText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (profileEmptyHintText == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a FrameLayout; any other root type throws
            // ClassCastException here rather than the missing-id exception.
            return new LayoutProfileListBinding((FrameLayout) rootView, configurationList,
                    profileEmptyHintCard, profileEmptyHintText);
        }
        // Turns the failing numeric id into its qualified resource name for the message. For
        // example, a missing hint card gives a name ending in profile_empty_hint_card. Ids are
        // checked in the order above, so only the first missing view is named.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
