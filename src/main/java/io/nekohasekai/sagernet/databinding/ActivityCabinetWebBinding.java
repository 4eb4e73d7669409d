/*
 * Holds typed references to the views of the activity_cabinet_web layout: a WebView, a progress
 * bar, a top chrome frame and an action row with its icon and text, plus a more icon. inflate
 * builds the view tree from the layout and passes its root to bind. bind resolves every child by
 * ID, throws if one is missing, and passes the results to the private constructor. Because the
 * fields are final and filled in one pass, a binding either has every view or is never created.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class ActivityCabinetWebBinding implements ViewBinding {
    public final LinearLayout cabinetWebAction;
    public final ImageView cabinetWebActionIcon;
    public final TextView cabinetWebActionText;
    public final ImageView cabinetWebMore;
    public final ProgressBar cabinetWebProgress;
    /**
     * Not found by ID: bind casts rootView into it, so it is the same object that getRoot()
     * returns.
     */
    public final FrameLayout cabinetWebRoot;
    public final FrameLayout cabinetWebTopChrome;
    public final WebView cabinetWebView;
    private final FrameLayout rootView;

    /**
     * Argument order must match the field order used by bind; several parameters share a type, so
     * swapping two ImageViews, for example, would compile but wire the wrong views.
     */
    private ActivityCabinetWebBinding(
            FrameLayout rootView,
            LinearLayout cabinetWebAction,
            ImageView cabinetWebActionIcon,
            TextView cabinetWebActionText,
            ImageView cabinetWebMore,
            ProgressBar cabinetWebProgress,
            FrameLayout cabinetWebRoot,
            FrameLayout cabinetWebTopChrome,
            WebView cabinetWebView) {
        this.rootView = rootView;
        this.cabinetWebAction = cabinetWebAction;
        this.cabinetWebActionIcon = cabinetWebActionIcon;
        this.cabinetWebActionText = cabinetWebActionText;
        this.cabinetWebMore = cabinetWebMore;
        this.cabinetWebProgress = cabinetWebProgress;
        this.cabinetWebRoot = cabinetWebRoot;
        this.cabinetWebTopChrome = cabinetWebTopChrome;
        this.cabinetWebView = cabinetWebView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes get no LayoutParams and the view
     * is returned unattached; the caller must add it to a container or set it as content.
     */
    public static ActivityCabinetWebBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCabinetWebBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here so that the returned root is the layout's FrameLayout.
        // Attaching happens below only on request, and a non-null parent still shapes the
        // LayoutParams.
        View root = inflater.inflate(R.layout.activity_cabinet_web, parent, false);
        // Passing true with a null parent throws a NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each child is found by ID among rootView's descendants and checked for null before the next
     * lookup, so the first absent view stops binding and names its ID.
     */
    public static ActivityCabinetWebBinding bind(View rootView) {
        LinearLayout btn = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.cabinet_web_action);
        if (btn == null) {
            int missingId = R.id.cabinet_web_action;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            // The thrown message ends in the resource name, for example a missing action row gives
            // a name ending in :id/cabinet_web_action.
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        ImageView iv = (ImageView) ViewBindings.findChildViewById(rootView, R.id.cabinet_web_action_icon);
        if (iv == null) {
            int missingId = R.id.cabinet_web_action_icon;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        TextView tv = (TextView) ViewBindings.findChildViewById(rootView, R.id.cabinet_web_action_text);
        if (tv == null) {
            int missingId = R.id.cabinet_web_action_text;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        ImageView more = (ImageView) ViewBindings.findChildViewById(rootView, R.id.cabinet_web_more);
        if (more == null) {
            int missingId = R.id.cabinet_web_more;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        ProgressBar prog = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.cabinet_web_progress);
        if (prog == null) {
            int missingId = R.id.cabinet_web_progress;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // The root cast comes before the top chrome and WebView lookups, so a root that is not a
        // FrameLayout fails with ClassCastException even when those views are present.
        FrameLayout root = (FrameLayout) rootView;
        FrameLayout chrome = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.cabinet_web_top_chrome);
        if (chrome == null) {
            int missingId = R.id.cabinet_web_top_chrome;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // The cast throws ClassCastException if the view with this ID is not a WebView.
        WebView web = (WebView) ViewBindings.findChildViewById(rootView, R.id.cabinet_web_view);
        if (web == null) {
            int missingId = R.id.cabinet_web_view;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // rootView is cast again for the private root field; both casts give the same object as
        // root.
        return new ActivityCabinetWebBinding(
                (FrameLayout) rootView,
                btn,
                iv,
                tv,
                more,
                prog,
                root,
                chrome,
                web
        );
    }
}
