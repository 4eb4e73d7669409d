/*
 * Binds the layout_webview tree, a LinearLayout holding one WebView, to a typed field. inflate
 * builds the tree and passes its root to bind, which checks the single child and throws a
 * NullPointerException naming its id if it is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutWebviewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * The only child the binding checks for; bind never produces a binding without it.
     */
    @NonNull
    public final WebView webview;

    private LayoutWebviewBinding(
        @NonNull LinearLayout rootView,
        @NonNull WebView webview) {
        this.rootView = rootView;
        this.webview = webview;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutWebviewBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, leaving the caller to add getRoot() to a container.
        return LayoutWebviewBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWebviewBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflated view itself comes back for bind; attaching, if
        // asked, happens next.
        View root = inflater.inflate(R.layout.layout_webview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return LayoutWebviewBinding.bind(root);
    }

    @NonNull
    public static LayoutWebviewBinding bind(@NonNull View rootView) {
        // With one required view there is no need to remember which lookup failed, so the check
        // and throw sit inline instead of in a labeled block.
        int id = R.id.webview;
        WebView webview = ViewBindings.findChildViewById(rootView, id);
        if (webview == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root cast assumes the layout's top element is a LinearLayout.
        return new LayoutWebviewBinding((LinearLayout) rootView, webview);
    }
}
