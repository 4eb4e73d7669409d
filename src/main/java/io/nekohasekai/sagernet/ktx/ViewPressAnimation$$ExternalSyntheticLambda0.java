package io.nekohasekai.sagernet.ktx;

import android.view.View;


public final class ViewPressAnimation$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Selects which branch run() takes; only 0 (restore the layer type) is used here.
     */
    public final /* synthetic */ int $classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ int f$1;

    /**
     * Argument order differs from the fields: i is the int value and i2 selects the branch.
     */
    public /* synthetic */ ViewPressAnimation$$ExternalSyntheticLambda0(int i, int i2, Object obj) {
        this.$classId = i2;
        this.f$0 = obj;
        this.f$1 = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.f$1;
        Object obj = this.f$0;
        switch (this.$classId) {
            case 0:
                View view = (View) obj;
                // Removes the layer only if the view had none before the press. Otherwise the view
                // keeps its own layer type.
                if (i == 0) {
                    view.setLayerType(0, null);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public /* synthetic */ ViewPressAnimation$$ExternalSyntheticLambda0(int i, View view) {
        this.$classId = 0;
        this.f$1 = i;
        this.f$0 = view;
    }
}
