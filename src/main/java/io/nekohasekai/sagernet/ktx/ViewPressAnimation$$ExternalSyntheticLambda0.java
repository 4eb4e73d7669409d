package io.nekohasekai.sagernet.ktx;

import android.view.View;

import androidx.core.content.res.CamUtils;

import com.google.android.material.sidesheet.SideSheetBehavior;

import io.nekohasekai.sagernet.ui.ConfigurationFragment;

public final class ViewPressAnimation$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Selects which branch run() takes. The two-argument constructor always sets 0.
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
            case 1:
                ((CamUtils) obj).onFontRetrievalFailed(i);
                return;
            case 2:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) obj;
                View view2 = (View) sideSheetBehavior.viewRef.get();
                // Settles only while the view is still referenced; otherwise nothing happens.
                if (view2 != null) {
                    sideSheetBehavior.startSettling$1(view2, i, false);
                    return;
                }
                return;
            default:
                ConfigurationFragment.GroupPagerAdapter.$r8$lambda$lMlfx1BJPrraYU9ou22UgNugRpc((ConfigurationFragment.GroupPagerAdapter) obj, i);
                return;
        }
    }

    public /* synthetic */ ViewPressAnimation$$ExternalSyntheticLambda0(int i, View view) {
        this.$classId = 0;
        this.f$1 = i;
        this.f$0 = view;
    }
}
