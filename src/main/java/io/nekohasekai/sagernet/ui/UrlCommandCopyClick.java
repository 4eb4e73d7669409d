/*
 * A function object for a click listener: invoking it with the clicked view calls
 * UrlCommandsActivity.copyCommand with the activity, command string and layout binding stored at
 * construction. The fields are plain Objects cast only inside invoke, so a value of the wrong type
 * surfaces as a ClassCastException on the first click, not at construction.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;

import io.nekohasekai.sagernet.databinding.LayoutUrlCommandsBinding;

import kotlin.jvm.functions.Function1;

public final class UrlCommandCopyClick implements Function1 {
    public final int classId;
    public final Object activity;
    public final Object command;
    public final Object binding;

    public UrlCommandCopyClick(Object activity, Object command, Object binding, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.command = command;
        this.binding = binding;
    }

    @Override
    public final Object invoke(Object obj) {
        // Every classId goes to the default branch.
        switch (this.classId) {
            default:
                LayoutUrlCommandsBinding layoutUrlCommandsBinding = (LayoutUrlCommandsBinding) this.binding;
                // The invoked argument is the view.
                return UrlCommandsActivity.copyCommand((UrlCommandsActivity) this.activity, (String) this.command, layoutUrlCommandsBinding, (View) obj);
        }
    }
}
