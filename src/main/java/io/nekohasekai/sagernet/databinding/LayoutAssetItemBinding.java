/*
 * Holds the views of one layout_asset_item card: name and status texts, an update button and a
 * linear progress indicator inside a MaterialCardView root. bind checks asset_name and
 * asset_status, takes the root as content, then checks rules_update and
 * subscription_update_progress. The first missing view is named in a NullPointerException, and
 * inflate builds the card and binds it.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAssetItemBinding implements ViewBinding {
    public final TextView assetName;
    public final TextView assetStatus;
    /**
     * Not looked up by id; it is the root card itself, so it is the same object as rootView.
     */
    public final MaterialCardView content;
    public final MaterialButton rulesUpdate;
    private final MaterialCardView rootView;
    public final LinearProgressIndicator subscriptionUpdateProgress;

    private LayoutAssetItemBinding(@NonNull MaterialCardView rootView, @NonNull TextView assetName, @NonNull TextView assetStatus, @NonNull MaterialCardView content, @NonNull MaterialButton rulesUpdate, @NonNull LinearProgressIndicator subscriptionUpdateProgress) {
        this.rootView = rootView;
        this.assetName = assetName;
        this.assetStatus = assetStatus;
        this.content = content;
        this.rulesUpdate = rulesUpdate;
        this.subscriptionUpdateProgress = subscriptionUpdateProgress;
    }

    /**
     * The root is cast to content only after both text views are found. A root of the wrong type
     * is therefore detected midway, never before those two lookups.
     */
    public static LayoutAssetItemBinding bind(@NonNull View rootView) {
        
        int id;
        missingId: {
            id = R.id.asset_name;
            TextView assetName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (assetName != null) {
                id = R.id.asset_status;
                TextView assetStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (assetStatus != null) {
                    // Taking the root by cast works because findChildViewById would not find the
                    // root's own id; it only searches the root's descendants.
                    MaterialCardView content = (MaterialCardView) rootView;
                    id = R.id.rules_update;
                    MaterialButton rulesUpdate = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                    if (rulesUpdate != null) {
                        // For example, if the progress indicator is missing, id is
                        // R.id.subscription_update_progress at the throw. The exception names that
                        // view even though the other four references were already resolved.
                        id = R.id.subscription_update_progress;
                        LinearProgressIndicator subscriptionUpdateProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
                        if (subscriptionUpdateProgress != null) {
                            return new LayoutAssetItemBinding((MaterialCardView) rootView, assetName, assetStatus, content, rulesUpdate, subscriptionUpdateProgress);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static LayoutAssetItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAssetItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only provides layout params here; the view is added to it below only when
        // attachToParent is true, and then parent must be non-null.
        View root = inflater.inflate(R.layout.layout_asset_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Returns the root typed as MaterialCardView, the same object as content.
     */
    @NonNull
    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

}
