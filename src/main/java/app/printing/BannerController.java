/*
 * Tears down a banner once, either when its container detaches from the window or when dismiss is
 * called directly. Layout changes of the anchor rerun the pending slide-out task, so the task can
 * start once the content has a height. The dismissed and animationStarted flags are shared with
 * SlideOutTask and stop teardown, and the start of the animation, from running twice.
 */
package app.printing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.scan.QueueCleanupTask;

public final class BannerController implements View.OnAttachStateChangeListener,
        View.OnLayoutChangeListener {
    public final ViewGroup parent;
    public final View container;
    public final View anchor;
    public final View message;

    /**
     * Built once per banner, so dismiss can cancel this exact instance with removeCallbacks.
     */
    public final QueueCleanupTask hideTask = new QueueCleanupTask(10, this);
    public SlideOutTask slideAnimation;
    public boolean dismissed;
    public boolean animationStarted;

    public BannerController(ViewGroup parent, FrameLayout container, LinearLayout anchor, TextView message) {
        this.parent = parent;
        this.container = container;
        this.anchor = anchor;
        this.message = message;
    }

    @Override
    public void onViewAttachedToWindow(View ignored) {
    }

    @Override
    public void onViewDetachedFromWindow(View ignored) {
        dismiss();
    }

    @Override
    public void onLayoutChange(
            View changed,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        // Stays null until a slide-out task is assigned. SlideOutTask returns early until the
        // content has a nonzero height, so each layout pass tries it again.
        if (slideAnimation != null) {
            slideAnimation.run();
        }
    }

    public void dismiss() {
        if (dismissed) {
            return;
        }
        // Set before the null check, so later calls return at once even for a banner without a
        // container.
        dismissed = true;
        final View container = this.container;
        if (container == null) {
            return;
        }
        container.removeCallbacks(hideTask);
        if (slideAnimation != null) {
            container.removeCallbacks(slideAnimation);
        }
        container.removeOnAttachStateChangeListener(this);
        ViewCleaner.cleanup(message);
        View anchor = this.anchor;
        if (anchor != null) {
            anchor.removeOnLayoutChangeListener(this);
            anchor.animate().cancel();
        }
        ViewGroup parent = this.parent;
        // Removes the container only while this parent still holds it, and leaves it alone if it
        // was reparented or already removed.
        if (parent != null && container.getParent() == parent) {
            parent.removeView(container);
        }
    }
}
