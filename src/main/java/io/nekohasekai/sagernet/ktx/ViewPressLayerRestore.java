package io.nekohasekai.sagernet.ktx;

import android.view.View;


public final class ViewPressLayerRestore implements Runnable {
    /**
     * Selects which branch run() takes; only 0 (restore the layer type) is used here.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object view;
    public final /* synthetic */ int previousLayerType;

    /**
     * Argument order differs from the fields: i is the int value and i2 selects the branch.
     */
    public /* synthetic */ ViewPressLayerRestore(int i, int i2, Object obj) {
        this.kind = i2;
        this.view = obj;
        this.previousLayerType = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.previousLayerType;
        Object obj = this.view;
        switch (this.kind) {
            case 0:
                View view = (View) obj;
                // Removes the layer only if the view had none before the press. Otherwise the view
                // keeps its own layer type.
                if (i == View.LAYER_TYPE_NONE) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public /* synthetic */ ViewPressLayerRestore(int i, View view) {
        this.kind = 0;
        this.previousLayerType = i;
        this.view = view;
    }
}
