/*
 * Forces a bottom sheet dialog straight to its expanded state, and on TV turns it into a
 * full-height, non-draggable panel. The state is applied once immediately and once more from a
 * posted TvBottomSheetRunnable, after the sheet has been laid out.
 */
package io.nekohasekai.sagernet.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.SagerNet;

/** Expands bottom sheet dialogs fully; on TV the sheet also fills the screen. */
public final class TvBottomSheet {
    private TvBottomSheet() {}

    public static final TvBottomSheet INSTANCE = new TvBottomSheet();

    public static void expandFully(@NonNull BottomSheetDialog dialog) {
        final BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        // Skipping the collapsed state means a drag down from expanded hides the sheet instead of
        // stopping at the peek height.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        if (SagerNet.Companion.isTv()) {
            // With fitToContents off and an expanded offset of 0, the expanded sheet reaches the
            // top of the screen.
            behavior.setFitToContents(false);
            behavior.setExpandedOffset(0);
            behavior.setDraggable(false);
            // Peek at the full screen height
            final int screenH = dialog.getContext()
                    .getResources().getDisplayMetrics().heightPixels;
            behavior.setPeekHeight(screenH);
        } else {
            behavior.setFitToContents(true);
        }

        final View sheet = dialog.findViewById(R.id.design_bottom_sheet);
        applyExpanded(behavior, sheet);
        // Apply again after the next layout pass
        if (sheet != null) sheet.post(new TvBottomSheetRunnable(behavior, sheet));
    }

    static void applyExpanded(BottomSheetBehavior<?> behavior,
                              View sheet) {
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (SagerNet.Companion.isTv() && sheet != null) {
            final ViewGroup.LayoutParams lp = sheet.getLayoutParams();
            // A MATCH_PARENT height keeps the sheet filling the screen even when its content is
            // shorter.
            if (lp != null) lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            sheet.setLayoutParams(lp);
            sheet.requestLayout();
        }
    }
}
