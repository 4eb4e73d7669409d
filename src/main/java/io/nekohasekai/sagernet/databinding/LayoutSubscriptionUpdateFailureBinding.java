/*
 * Wraps the layout_subscription_update_failure layout, whose LinearLayout root holds one required
 * TextView, so callers reach that text view as a typed field. Both inflate overloads inflate the
 * layout, optionally add it to the given parent, and pass the view to bind, which looks up
 * subscription_failure_text and builds the binding. getRoot returns the same LinearLayout that
 * getRoot_2 exposes with its concrete type.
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

public final class LayoutSubscriptionUpdateFailureBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView subscriptionFailureText;

    private LayoutSubscriptionUpdateFailureBinding(LinearLayout linearLayout, TextView textView) {
        this.rootView = linearLayout;
        this.subscriptionFailureText = textView;
    }

    public static LayoutSubscriptionUpdateFailureBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static LayoutSubscriptionUpdateFailureBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Inflating with attachToRoot false and then adding the view by hand still applies the
        // parent's layout params, and bind gets the inflated root rather than the parent.
        View inflate = layoutInflater.inflate(R.layout.layout_subscription_update_failure, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static LayoutSubscriptionUpdateFailureBinding bind(View view) {
        TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.subscription_failure_text);
        if (textView != null) {
            // The cast assumes the layout's root is a LinearLayout; any other root type throws
            // ClassCastException here.
            return new LayoutSubscriptionUpdateFailureBinding((LinearLayout) view, textView);
        }
        // A missing child fails right away, with the message naming the resource of the expected
        // id.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.subscription_failure_text)));
    }

    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }
}
