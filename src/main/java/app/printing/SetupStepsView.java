/*
 * Draws a three-step setup diagram and, while animating, moves the highlight through the steps
 * every four seconds, reporting each newly shown step to a listener. onDraw picks the step, paints
 * the dashed links, the highlight, the icons and a per-step motion cue, then posts a delayed
 * redraw through invalidator. The scheduled flag keeps that redraw from being posted twice and is
 * cleared when the view is hidden or detached.
 */
package app.printing;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.function.IntConsumer;

import app.scan.QueueCleanupTask;

/** Local setup diagram showing computer, phone, and printer progress. */
public final class SetupStepsView extends View {
    public final boolean showPhone;
    public final IntConsumer listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at -1, so the first draw always reports its step to the listener.
     */
    public int lastStep = -1;
    public boolean scheduled;
    /**
     * Shown in place of the cycle until stepUntil, an elapsedRealtime time; it must be 0 to 2
     * because it indexes the x positions.
     */
    public int step;
    public boolean animating;
    public long stepUntil;
    public final QueueCleanupTask invalidator =
            new QueueCleanupTask(8, this);
    public final long startTime;

    /** With showPhone set, the steps are phone, Wi-Fi and printer instead of computer, phone and check. */
    public SetupStepsView(Activity activity, IntConsumer listener, boolean showPhone) {
        super(activity);
        startTime = SystemClock.elapsedRealtime();
        this.listener = listener;
        this.showPhone = showPhone;
        // The diagram itself is hidden from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Hiding cancels any pending redraw and clears scheduled, so the first onDraw after the
        // view is shown again can post a new one.
        if (visibility != View.VISIBLE) {
            removeCallbacks(invalidator);
            scheduled = false;
        } else invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(invalidator);
        scheduled = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        long now = SystemClock.elapsedRealtime();
        boolean activeAnimation = animating && ValueAnimator.areAnimatorsEnabled();
        int displayedStep = now < stepUntil ? step : activeAnimation
                ? (int) (((now - startTime) / 4_000L) % 3) : Math.max(0, lastStep);
        float progress = activeAnimation ? ((now - startTime) % 4_000L) / 4_000f : .5f;
        if (displayedStep != lastStep) {
            lastStep = displayedStep;
            listener.accept(displayedStep);
        }
        float y = getHeight() * .6f;
        // Step centers sit at 17, 50 and 83 percent of the width, and the dashed links stop 26 dp
        // short of each center.
        float[] x = {getWidth() * .17f, getWidth() * .5f, getWidth() * .83f};
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(-4596769);
        paint.setPathEffect(new DashPathEffect(
                new float[]{3 * density, 5 * density}, 0));
        for (int i = 0; i < 2; i++) {
            canvas.drawLine(x[i] + 26 * density, y, x[i + 1] - 26 * density, y, paint);
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-2756112);
        // A 30 dp disc behind the current step marks it, and the current icon takes the accent
        // color.
        canvas.drawCircle(x[displayedStep], y, 30 * density, paint);
        String firstIcon = showPhone ? "phone" : "computer";
        String secondIcon = showPhone ? "wifi" : "phone";
        String thirdIcon = showPhone ? "printer" : "check";
        drawIcon(canvas, firstIcon, x[0], y, 47 * density,
                displayedStep == 0 ? -16746622 : -10193781);
        drawIcon(canvas, secondIcon, x[1], y, 43 * density,
                displayedStep == 1 ? -16746622 : -10193781);
        drawIcon(canvas, thirdIcon, x[2], y, 40 * density,
                displayedStep == 2 ? -16746622 : -10193781);
        if (!showPhone) drawIcon(canvas, "qr", x[0], y - 9 * density, 14 * density, -16746622);
        paint.setColor(-16746622);
        paint.setStrokeWidth(2 * density);
        // Step 0 moves a down arrow 10 dp above the first icon over each cycle. Step 1 moves a bar
        // 14 dp down and a dot from the first icon toward the second. Any other step moves a dot
        // toward the third icon and grows a ring from 23 to 31 dp while its alpha falls from 100
        // to 0.
        if (displayedStep == 0) {
            float srcY = y - 38 * density + progress * 10 * density;
            canvas.drawLine(x[0], srcY - 8 * density, x[0], srcY + 3 * density, paint);
            canvas.drawLine(x[0] - 4 * density, srcY - density, x[0], srcY + 3 * density, paint);
            canvas.drawLine(x[0] + 4 * density, srcY - density, x[0], srcY + 3 * density, paint);
        } else if (displayedStep == 1) {
            paint.setColor(-16729676);
            float armY = y - 16 * density + progress * 14 * density;
            canvas.drawLine(x[0] - 9 * density, armY, x[0] + 9 * density, armY, paint);
            paint.setStyle(Paint.Style.FILL);
            float intermediateX = x[0] + 30 * density + progress * (x[1] - x[0] - 60 * density);
            canvas.drawCircle(intermediateX, y, 3 * density, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            float printedX = x[1] + 27 * density + progress * (x[2] - x[1] - 54 * density);
            canvas.drawCircle(printedX, y, 3 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb((int) (100 * (1 - progress)), 0, 127, 139));
            canvas.drawCircle(x[2], y, (23 + progress * 8) * density, paint);
        }
        // A redraw is posted 50 ms later only while animating, attached, shown, window-visible and
        // with animators enabled, and only if none is already scheduled.
        if (!scheduled && animating && isAttachedToWindow() && isShown()
                && getWindowVisibility() == View.VISIBLE
                && ValueAnimator.areAnimatorsEnabled()) {
            scheduled = true;
            postDelayed(invalidator, 50);
        }
    }

    /**
     * Builds a new IconDrawable on each call and bounds it to a square of the given size centered
     * on the point, rounded to whole pixels.
     */
    public static void drawIcon(
            Canvas canvas, String name, float centerX, float centerY,
            float size, int color) {
        IconDrawable icon = new IconDrawable(name, color, Math.round(size));
        float half = size / 2f;
        icon.setBounds(
                Math.round(centerX - half), Math.round(centerY - half),
                Math.round(centerX + half), Math.round(centerY + half));
        icon.draw(canvas);
    }
}
