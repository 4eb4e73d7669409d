/*
 * Binds the QR scanner layout, a FrameLayout root holding a flashlight ImageView, a CameraX
 * PreviewView and a ZXing ViewfinderView. Inflate creates the layout and passes its root to bind,
 * which resolves the three views in order. bind throws a NullPointerException naming the first
 * missing id. On success the fields are final and fixed for the binding's lifetime.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import com.king.zxing.ViewfinderView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutScannerBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView ivFlashlight;

    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final ViewfinderView viewfinderView;

    private LayoutScannerBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivFlashlight, @NonNull PreviewView previewView, @NonNull ViewfinderView viewfinderView) {
        this.rootView = rootView;
        this.ivFlashlight = ivFlashlight;
        this.previewView = previewView;
        this.viewfinderView = viewfinderView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutScannerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutScannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached so that bind sees the same tree either way. With attachToParent true,
        // the parent must be non-null.
        View root = inflater.inflate(R.layout.layout_scanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutScannerBinding bind(@NonNull View rootView) {
        int id;
        // id tracks the current lookup so that a break leaves the failed id for the message below.
        missingId: {
            id = R.id.ivFlashlight;
            ImageView ivFlashlight = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivFlashlight == null) {
                break missingId;
            }

            id = R.id.previewView;
            PreviewView previewView = (PreviewView) ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = R.id.viewfinderView;
            ViewfinderView viewfinderView = (ViewfinderView) ViewBindings.findChildViewById(rootView, id);
            if (viewfinderView == null) {
                break missingId;
            }

            // The root cast requires a FrameLayout; other root types throw ClassCastException.
            return new LayoutScannerBinding((FrameLayout) rootView, ivFlashlight, previewView,
                    viewfinderView);
        }
        // Example: if viewfinderView is absent, ivFlashlight and previewView resolve, the third
        // lookup breaks, and the message names viewfinderView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
