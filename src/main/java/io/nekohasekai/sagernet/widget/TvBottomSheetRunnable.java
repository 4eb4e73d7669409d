/*
 * A posted runnable that, depending on which constructor built it, either re-applies the expanded
 * bottom sheet state or passes its view and activity to CreeperExplosion.onFuseBurnedOut.
 */
package io.nekohasekai.sagernet.widget;

import android.app.Activity;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** Deferred action: kind 0 re-expands a bottom sheet, kind 1 hands off to CreeperExplosion. */
public final class TvBottomSheetRunnable implements Runnable {
    /**
     * The kind is 0 for a bottom sheet and 1 for an activity; target holds the matching behavior
     * or activity, which run casts back.
     */
    public final int kind;
    public final View view;
    public final Object target;

    public TvBottomSheetRunnable(BottomSheetBehavior bottomSheetBehavior, View view) {
        this.kind = 0;
        this.target = bottomSheetBehavior;
        this.view = view;
    }

    public TvBottomSheetRunnable(View view, Activity activity) {
        this.kind = 1;
        this.view = view;
        this.target = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TvBottomSheet.applyExpanded((BottomSheetBehavior) this.target, this.view);
                break;
            default:
                CreeperExplosion.onFuseBurnedOut(this.view, (Activity) this.target);
                break;
        }
    }
}
