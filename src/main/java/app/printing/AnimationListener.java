package app.printing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Kind 1: the end of a CrossfadeLayout's fade, which leaves the layout in its rest state. */
public final class AnimationListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public AnimationListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        CrossfadeLayout layout = (CrossfadeLayout) target;
        if (layout.animator == animation) layout.cancelAnimation();
    }
}
