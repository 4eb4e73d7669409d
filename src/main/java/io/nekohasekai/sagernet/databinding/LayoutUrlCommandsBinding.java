/*
 * Exposes the layout_url_commands tree, a LinearLayout root with a back image button and two
 * LinearLayouts for header and content found beneath it, as typed fields. inflate creates the tree
 * from the layout resource and passes the root to bind; bind checks each required child and only
 * then calls the private constructor. A missing child stops the process with a
 * NullPointerException that names the layout id, so a binding never holds a null view.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutUrlCommandsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatImageButton urlCommandsBack;

    /**
     * Typed as LinearLayout, so callers can use ViewGroup methods such as addView or
     * removeAllViews on it without a cast.
     */
    @NonNull
    public final LinearLayout urlCommandsContent;

    @NonNull
    public final LinearLayout urlCommandsHeader;

    private LayoutUrlCommandsBinding(
        @NonNull LinearLayout rootView,
        @NonNull AppCompatImageButton urlCommandsBack,
        @NonNull LinearLayout urlCommandsContent,
        @NonNull LinearLayout urlCommandsHeader) {
        this.rootView = rootView;
        this.urlCommandsBack = urlCommandsBack;
        this.urlCommandsContent = urlCommandsContent;
        this.urlCommandsHeader = urlCommandsHeader;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutUrlCommandsBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form of the three-argument overload with no parent and no attachment.
        return LayoutUrlCommandsBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutUrlCommandsBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the call return the new view itself; attaching
        // it to parent is left to the check below.
        View root = inflater.inflate(R.layout.layout_url_commands, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return LayoutUrlCommandsBinding.bind(root);
    }

    @NonNull
    public static LayoutUrlCommandsBinding bind(@NonNull View rootView) {
        int id;
        // Checks url_commands_back, then url_commands_content, then url_commands_header; a break
        // from any check skips the rest and jumps to the throw with id still set to the failing
        // lookup.
        missingId: {
            id = R.id.url_commands_back;
            AppCompatImageButton urlCommandsBack = ViewBindings.findChildViewById(rootView, id);
            if (urlCommandsBack == null) {
                break missingId;
            }

            id = R.id.url_commands_content;
            LinearLayout urlCommandsContent = ViewBindings.findChildViewById(rootView, id);
            if (urlCommandsContent == null) {
                break missingId;
            }

            id = R.id.url_commands_header;
            LinearLayout urlCommandsHeader = ViewBindings.findChildViewById(rootView, id);
            if (urlCommandsHeader == null) {
                break missingId;
            }

            // Reached only when all three lookups returned non-null views; the root cast assumes
            // the layout's top element is a LinearLayout.
            return new LayoutUrlCommandsBinding((LinearLayout) rootView, urlCommandsBack,
                urlCommandsContent, urlCommandsHeader);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
