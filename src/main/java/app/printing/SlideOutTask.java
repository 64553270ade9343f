/*
 * Starts the banner's one-time slide-up animation once its content has been laid out, and hands
 * the end of the animation to a DispatchTask.
 */
package app.printing;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.scan.DispatchTask;

public final class SlideOutTask implements Runnable {
    public final BannerController banner;
    public final FrameLayout frame;
    public final LinearLayout content;
    public final float offset;

    public SlideOutTask(BannerController banner, FrameLayout frame, LinearLayout content, float offset) {
        this.banner = banner;
        this.frame = frame;
        this.content = content;
        this.offset = offset;
    }

    @Override
    public void run() {
        // When the content has no height yet, it waits for a later layout, since BannerController
        // reruns this task on layout changes.
        if (banner.dismissed || banner.animationStarted
                || !frame.isAttachedToWindow() || content.getHeight() <= 0) {
            return;
        }
        banner.animationStarted = true;
        // Stops further layout-triggered runs once the animation starts.
        content.removeOnLayoutChangeListener(banner);
        content.animate()
                .setStartDelay(350)
                .setDuration(2_600)
                .translationY(-(Math.max(0f, content.getBottom())
                        + Math.max(0f, Dimensions.scaleRound(offset, 20))))
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new DispatchTask(11, banner, frame))
                .start();
    }
}
