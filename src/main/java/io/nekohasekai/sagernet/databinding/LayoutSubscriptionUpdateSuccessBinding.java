/*
 * Gives typed access to the layout_subscription_update_success layout: a LinearLayout root plus
 * the subscription_success_text TextView. A call to inflate inflates the layout, adds it to
 * viewGroup when z is true, and passes it to bind. Bind finds the text view, then stores both
 * views in the immutable binding.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutSubscriptionUpdateSuccessBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView subscriptionSuccessText;

    private LayoutSubscriptionUpdateSuccessBinding(LinearLayout linearLayout, TextView textView) {
        this.rootView = linearLayout;
        this.subscriptionSuccessText = textView;
    }

    public static LayoutSubscriptionUpdateSuccessBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static LayoutSubscriptionUpdateSuccessBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // The parent is passed so its layout params apply, but attachment happens only through the
        // explicit addView below, so bind always sees the inflated root.
        View inflate = layoutInflater.inflate(R.layout.layout_subscription_update_success, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static LayoutSubscriptionUpdateSuccessBinding bind(View view) {
        TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.subscription_success_text);
        if (textView != null) {
            return new LayoutSubscriptionUpdateSuccessBinding((LinearLayout) view, textView);
        }
        // Thrown when the text view id is absent from the inflated hierarchy, so a binding never
        // holds a null subscriptionSuccessText.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.subscription_success_text)));
    }

    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }
}
