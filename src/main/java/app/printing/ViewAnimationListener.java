/*
 * Drives a view from a ValueAnimator's float on each frame, either setting a usage ring's progress
 * or crossfading content out while an overlay fades in and grows.
 */
package app.printing;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Kind 0 expects a UsageRingView and any other kind a CrossfadeLayout; a mismatched view throws
 * ClassCastException.
 */
public final class ViewAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind; public final View target;
    public ViewAnimationListener(View view, int type) { kind = type; target = view; }
    @Override public final void onAnimationUpdate(ValueAnimator animator) {
        if (kind == 0) { UsageRingView page = (UsageRingView) target; page.progress = (float) animator.getAnimatedValue(); page.invalidate(); return; }
        CrossfadeLayout layout = (CrossfadeLayout) target; float value = (float) animator.getAnimatedValue();
        layout.content.setAlpha(1f - value); layout.overlay.setAlpha(value);
        // The overlay scales from 0.88 to 1; at a value of 0.5 both alphas are 0.5 and the scale
        // is 0.94.
        float scale = .88f + .12f * value; layout.overlay.setScaleX(scale); layout.overlay.setScaleY(scale);
    }
}
