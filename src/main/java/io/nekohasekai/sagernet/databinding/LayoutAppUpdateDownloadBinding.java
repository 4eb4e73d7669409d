/*
 * Holds typed references to the views of the layout_app_update_download layout, so callers reach
 * each view without repeated id lookups. Either inflate method builds the view tree and hands its
 * root to bind. bind looks up each of the eleven required child views by id in a fixed order. It
 * stops at the first one that is absent and throws a NullPointerException naming it. The root
 * itself, a FrameLayout, is exposed both through getRoot and through the updateDownloadRoot field.
 * Instances come only from bind, since the constructor is private.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAppUpdateDownloadBinding implements ViewBinding {
    public final MaterialButton updateDownloadApply;
    public final ProgressBar updateDownloadBar;
    public final FrameLayout updateDownloadBarContainer;
    public final LinearLayout updateDownloadCard;
    public final AppCompatImageButton updateDownloadClose;
    public final TextView updateDownloadFallbackHint;
    public final TextView updateDownloadProgressText;
    /**
     * Same object as updateDownloadRoot; kept private and returned by getRoot with its FrameLayout
     * type.
     */
    private final FrameLayout rootView;
    public final FrameLayout updateDownloadRoot;
    public final MaterialButton updateDownloadSite;
    public final TextView updateDownloadStatus;
    public final TextView updateDownloadTitle;
    public final TextView updateDownloadVersion;

    /**
     * Only bind calls this, and only once every lookup has returned non-null, so none of the final
     * fields of an instance can be null.
     */
    private LayoutAppUpdateDownloadBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton updateDownloadApply, @NonNull ProgressBar updateDownloadBar, @NonNull FrameLayout updateDownloadBarContainer, @NonNull LinearLayout updateDownloadCard, @NonNull AppCompatImageButton updateDownloadClose, @NonNull TextView updateDownloadFallbackHint, @NonNull TextView updateDownloadProgressText, @NonNull FrameLayout updateDownloadRoot, @NonNull MaterialButton updateDownloadSite, @NonNull TextView updateDownloadStatus, @NonNull TextView updateDownloadTitle, @NonNull TextView updateDownloadVersion) {
        this.rootView = rootView;
        this.updateDownloadApply = updateDownloadApply;
        this.updateDownloadBar = updateDownloadBar;
        this.updateDownloadBarContainer = updateDownloadBarContainer;
        this.updateDownloadCard = updateDownloadCard;
        this.updateDownloadClose = updateDownloadClose;
        this.updateDownloadFallbackHint = updateDownloadFallbackHint;
        this.updateDownloadProgressText = updateDownloadProgressText;
        this.updateDownloadRoot = updateDownloadRoot;
        this.updateDownloadSite = updateDownloadSite;
        this.updateDownloadStatus = updateDownloadStatus;
        this.updateDownloadTitle = updateDownloadTitle;
        this.updateDownloadVersion = updateDownloadVersion;
    }

    /**
     * Walks the required ids in a fixed order. The first lookup that returns null skips the rest
     * of the nested ifs, so control leaves the missingId block with id still holding the id that
     * failed. For example, if update_download_bar is absent, id equals R.id.update_download_bar
     * when the throw is reached, and none of the later ids is tried.
     */
    public static LayoutAppUpdateDownloadBinding bind(@NonNull View rootView) {
        
        // Declared outside the labelled block so the failure path after it can read whichever id
        // was tried last.
        int id;
        missingId: {
            id = R.id.update_download_apply;
            MaterialButton updateDownloadApply = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (updateDownloadApply != null) {
                id = R.id.update_download_bar;
                ProgressBar updateDownloadBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                if (updateDownloadBar != null) {
                    id = R.id.update_download_bar_container;
                    FrameLayout updateDownloadBarContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                    if (updateDownloadBarContainer != null) {
                        id = R.id.update_download_card;
                        LinearLayout updateDownloadCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (updateDownloadCard != null) {
                            id = R.id.update_download_close;
                            AppCompatImageButton updateDownloadClose = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
                            if (updateDownloadClose != null) {
                                id = R.id.update_download_fallback_hint;
                                TextView updateDownloadFallbackHint = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (updateDownloadFallbackHint != null) {
                                    id = R.id.update_download_progress_text;
                                    TextView updateDownloadProgressText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (updateDownloadProgressText != null) {
                                        // The root's own id is not looked up, because
                                        // findChildViewById searches only the descendants of the
                                        // view it is given. The root is cast instead, which throws
                                        // ClassCastException if it is not a FrameLayout, and only
                                        // after the seven earlier lookups have succeeded.
                                        FrameLayout updateDownloadRoot = (FrameLayout) rootView;
                                        id = R.id.update_download_site;
                                        MaterialButton updateDownloadSite = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                        if (updateDownloadSite != null) {
                                            id = R.id.update_download_status;
                                            TextView updateDownloadStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (updateDownloadStatus != null) {
                                                id = R.id.update_download_title;
                                                TextView updateDownloadTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                if (updateDownloadTitle != null) {
                                                    id = R.id.update_download_version;
                                                    TextView updateDownloadVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                    if (updateDownloadVersion != null) {
                                                        // The root is cast a second time here, so rootView
                                                        // and updateDownloadRoot end up referring to the
                                                        // same view.
                                                        return new LayoutAppUpdateDownloadBinding((FrameLayout) rootView, updateDownloadApply, updateDownloadBar, updateDownloadBarContainer, updateDownloadCard, updateDownloadClose, updateDownloadFallbackHint, updateDownloadProgressText, updateDownloadRoot, updateDownloadSite, updateDownloadStatus, updateDownloadTitle, updateDownloadVersion);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into a name of the form package:id/entry, so the
        // message names the missing view rather than showing a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static LayoutAppUpdateDownloadBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent means the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAppUpdateDownloadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, so parent only supplies layout params.
        // Attaching is done by hand below, which needs parent to be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.layout_app_update_download, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after attaching, so if a required view is missing the exception is thrown
        // while the root is already added to parent.
        return bind(root);
    }

    /**
     * Returns the same FrameLayout that updateDownloadRoot holds.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

}
