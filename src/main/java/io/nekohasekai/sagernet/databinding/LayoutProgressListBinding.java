/*
 * Binds the list-progress layout: a LinearLayout root with two text views, nowTesting and
 * progress, and a CircularProgressIndicator. Inflate creates the layout and hands it to bind,
 * which resolves the three views in a fixed order. It stops at the first one missing and reports
 * that view's resource name in a NullPointerException. On success the fields are final and set
 * once.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutProgressListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView nowTesting;

    @NonNull
    public final TextView progress;

    @NonNull
    public final CircularProgressIndicator progressCircular;

    private LayoutProgressListBinding(@NonNull LinearLayout rootView, @NonNull TextView nowTesting, @NonNull TextView progress, @NonNull CircularProgressIndicator progressCircular) {
        this.rootView = rootView;
        this.nowTesting = nowTesting;
        this.progress = progress;
        this.progressCircular = progressCircular;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutProgressListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutProgressListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added by hand. A non-null parent is required when attachToParent
        // is true, otherwise addView is called on null.
        View root = inflater.inflate(R.layout.layout_progress_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutProgressListBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out with id still set. For example, if progress is missing, id
        // is R.id.progress and progressCircular is never searched.
        missingId: {
            id = R.id.now_testing;
            TextView nowTesting = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (nowTesting == null) {
                break missingId;
            }

            id = R.id.progress;
            TextView progress = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.progress_circular;
            CircularProgressIndicator progressCircular = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, id);
            if (progressCircular == null) {
                break missingId;
            }

            // The root cast requires a LinearLayout; any other root type throws ClassCastException
            // rather than the missing-id exception.
            return new LayoutProgressListBinding((LinearLayout) rootView, nowTesting, progress,
                    progressCircular);
        }
        // getResourceName converts the numeric id that failed into its qualified resource name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
