/*
 * Wraps the layout_tv_receive_qr tree, a LinearLayout with a title, an instruction text, a QR
 * image and a close button, in a binding whose public final fields hold those views. Callers
 * inflate it, optionally into a parent, and inflate hands the new root to bind. bind resolves the
 * four children in a fixed order and throws a NullPointerException naming the first one absent.
 * getRoot returns the LinearLayout for the caller to display.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutTvReceiveQrBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button tvReceiveClose;

    @NonNull
    public final TextView tvReceiveInstruction;

    @NonNull
    public final ImageView tvReceiveQrImage;

    @NonNull
    public final TextView tvReceiveTitle;

    /**
     * Private, so instances come only from bind after every child has been found, which is why no
     * field is ever null.
     */
    private LayoutTvReceiveQrBinding(
        @NonNull LinearLayout rootView,
        @NonNull Button tvReceiveClose,
        @NonNull TextView tvReceiveInstruction,
        @NonNull ImageView tvReceiveQrImage,
        @NonNull TextView tvReceiveTitle) {
        this.rootView = rootView;
        this.tvReceiveClose = tvReceiveClose;
        this.tvReceiveInstruction = tvReceiveInstruction;
        this.tvReceiveQrImage = tvReceiveQrImage;
        this.tvReceiveTitle = tvReceiveTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutTvReceiveQrBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with no parent and no attachment; the caller must add getRoot() to a
        // container itself.
        return LayoutTvReceiveQrBinding.inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutTvReceiveQrBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // false here keeps the return value as the inflated view instead of parent; the optional
        // attach follows as a separate step.
        View root = inflater.inflate(R.layout.layout_tv_receive_qr, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return LayoutTvReceiveQrBinding.bind(root);
    }

    @NonNull
    public static LayoutTvReceiveQrBinding bind(@NonNull View rootView) {
        int id;
        // The lookups run in field-name order and stop at the first failure; if both
        // tv_receive_instruction and tv_receive_title were absent, the break at the second check
        // fires first, so only the instruction id appears in the message.
        missingId: {
            id = R.id.tv_receive_close;
            Button tvReceiveClose = ViewBindings.findChildViewById(rootView, id);
            if (tvReceiveClose == null) {
                break missingId;
            }

            id = R.id.tv_receive_instruction;
            TextView tvReceiveInstruction = ViewBindings.findChildViewById(rootView, id);
            if (tvReceiveInstruction == null) {
                break missingId;
            }

            id = R.id.tv_receive_qr_image;
            ImageView tvReceiveQrImage = ViewBindings.findChildViewById(rootView, id);
            if (tvReceiveQrImage == null) {
                break missingId;
            }

            id = R.id.tv_receive_title;
            TextView tvReceiveTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvReceiveTitle == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; any other root type makes
            // this line throw ClassCastException instead of the missing-view error.
            return new LayoutTvReceiveQrBinding((LinearLayout) rootView, tvReceiveClose,
                tvReceiveInstruction, tvReceiveQrImage, tvReceiveTitle);
        }
        // getResourceName turns the integer id into its package:type/entry form, so the message
        // shows the layout id by name rather than a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
