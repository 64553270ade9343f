/*
 * Stacks the ring view under a full-size button and, on the first attach only, runs a 220 ms
 * animator that takes the button from transparent at 88% scale to opaque at full scale while the
 * ring stays visible. The started flag makes the animation one-shot. Detach, or the window turning
 * non-visible, cancels it, resets the ring and returns both children to their resting state: ring
 * hidden, button fully shown.
 */
package app.printing;

import android.animation.ValueAnimator;
import android.widget.Button;
import android.widget.FrameLayout;

import ro.solvador.print.MainActivity;

/**
 * Shows the content view and fades and scales the overlay in over it the first time the layout
 * is attached, when animations are enabled.
 */
public final class CrossfadeLayout extends FrameLayout {
    public final boolean animated;
    public final UsageRingView content;
    public final Button overlay;
    /**
     * Set on the first attach even when no animation runs, so later attaches never animate.
     */
    public boolean started;
    public ValueAnimator animator;

    public CrossfadeLayout(MainActivity activity, UsageRingView content, Button overlay, boolean animated) {
        super(activity);
        this.animated = animated;
        this.content = content;
        this.overlay = overlay;
        // The ring is kept out of accessibility services, which leaves the overlay button as the
        // element they reach.
        this.content.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts in the resting state: ring invisible, overlay opaque at scale 1.
        resetViews();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (started) return;
        started = true;
        if (!animated || !ValueAnimator.areAnimatorsEnabled()) return;
        content.setVisibility(VISIBLE);
        content.setAlpha(1f);
        overlay.setAlpha(0f);
        overlay.setScaleX(0.88f);
        overlay.setScaleY(0.88f);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(220);
        animator.addUpdateListener(progress -> {
            float value = (float) progress.getAnimatedValue();
            overlay.setAlpha(value);
            // Scale rises linearly with progress. At 0.5 it is 0.88 + 0.06 = 0.94, and at 1 it
            // reaches exactly 1.
            overlay.setScaleX(0.88f + 0.12f * value);
            overlay.setScaleY(0.88f + 0.12f * value);
        });
        animator.addListener(new AnimationListener(1, this));
        animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The null check skips calls that arrive before content has been assigned.
        if (visibility != VISIBLE && content != null) cancelAnimation();
    }

    /**
     * Works with no animator pending as well; it still resets the ring and restores the resting
     * state.
     */
    public final void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        content.reset();
        resetViews();
    }

    public final void resetViews() {
        content.setVisibility(INVISIBLE);
        content.setAlpha(1f);
        overlay.setAlpha(1f);
        overlay.setScaleX(1f);
        overlay.setScaleY(1f);
    }
}
