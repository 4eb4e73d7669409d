/*
 * Plays a short press effect that shrinks a view and lets it spring back, and can attach that
 * effect to click listeners. play scales the view to 92% and animates it back to full size over
 * 140 ms. During the animation the view uses a hardware layer, and its earlier layer type is
 * restored when the animation ends or is cancelled.
 */
package io.nekohasekai.sagernet.ktx;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ViewPressAnimation {
    public static final ViewPressAnimation INSTANCE = new ViewPressAnimation();

    private ViewPressAnimation() {
    }

    public static void play(View view) {
        final int previousLayerType;
        // Cancelling first stops a press that is still running, which fires its cancel listener
        // and puts back its layer, before the current layer type is read.
        view.animate().cancel();
        previousLayerType = view.getLayerType();
        // Use a hardware layer during the animation if the view had none
        if (previousLayerType == View.LAYER_TYPE_NONE) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        view.setScaleX(0.92f);
        view.setScaleY(0.92f);
        view.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(140L)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        view.setLayerType(previousLayerType, null);
                    }
                })
                .withEndAction(new ViewPressLayerRestore(previousLayerType, view))
                .start();
    }

    public static void setOnClick(View view, Function1<? super View, Unit> listener) {
        // The animation starts and the listener runs at once in the same click, not after the
        // animation finishes.
        view.setOnClickListener(v -> playAndInvoke(listener, v));
    }

    private static final void playAndInvoke(Function1 function1, View v) {
        INSTANCE.play(v);
        function1.invoke(v);
    }
}
