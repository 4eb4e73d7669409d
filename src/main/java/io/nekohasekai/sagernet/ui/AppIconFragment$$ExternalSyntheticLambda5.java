package io.nekohasekai.sagernet.ui;

import android.view.View;

import io.nekohasekai.sagernet.databinding.LayoutUrlCommandsBinding;

import kotlin.jvm.functions.Function1;

public final class AppIconFragment$$ExternalSyntheticLambda5 implements Function1 {
    public final int classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$2;

    public AppIconFragment$$ExternalSyntheticLambda5(Object first, Object second, Object third, int classId) {
        this.classId = classId;
        this.f$0 = first;
        this.f$1 = second;
        this.f$2 = third;
    }

    @Override
    public final Object invoke(Object obj) {
        // Every classId goes to the default branch.
        switch (this.classId) {
            default:
                LayoutUrlCommandsBinding layoutUrlCommandsBinding = (LayoutUrlCommandsBinding) this.f$2;
                // f$0 is the activity, f$1 the string, f$2 the binding; the invoked argument is
                // the view.
                return UrlCommandsActivity.copyCommand((UrlCommandsActivity) this.f$0, (String) this.f$1, layoutUrlCommandsBinding, (View) obj);
        }
    }
}
