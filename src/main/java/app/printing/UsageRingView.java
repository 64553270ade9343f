/*
 * Draws a grey track circle, a coloured arc from twelve o'clock for the fraction in progress, and
 * the value with its label below it. When attached, a ValueAnimator runs progress from start to
 * the clamped target over 600 ms, passing frames through a ViewAnimationListener. Detaching or
 * reset stops it and snaps progress to the target. Because detaching clears the animator,
 * attaching the view again replays the animation from start.
 */
package app.printing;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import ro.solvador.print.MainActivity;

/**
 * The plan's usage ring: the arc grows from the fraction shown last time to the current one, with
 * the value and its label in the middle.
 */
public final class UsageRingView extends View {
    /**
     * One Paint shared by every draw. onDraw sets its style, colour and size again before each
     * shape, since it switches between stroke and fill.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused so onDraw allocates nothing.
     */
    public final RectF oval = new RectF();
    /**
     * Not clamped; onDraw clamps progress, so an out-of-range start is drawn as the nearest end.
     */
    public final float start;
    public final float target;
    public final String value;
    public final String label;
    public float progress;
    public ValueAnimator animator;

    public UsageRingView(MainActivity activity, float start, float target, String value, String label, String description) {
        super(activity);
        this.start = start;
        this.target = target;
        this.value = value;
        this.label = label;
        // The announced text puts value, label and the extra description in one phrase.
        setContentDescription(value + " " + label + ". " + description);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        progress = start;
    }

    /** A fraction outside 0..1, or not finite, is drawn as the nearest end. */
    public static float clamp(float fraction) {
        // For example, 1.3 gives 1 and -0.2 gives 0. NaN and both infinities give 0.
        return Float.isFinite(fraction) ? Math.max(0f, Math.min(1f, fraction)) : 0f;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Jumps straight to the target when an animator is already set, when start already equals
        // the target, or when animators are turned off system-wide, for example with the animation
        // scale at zero.
        if (animator != null || start == clamp(target) || !ValueAnimator.areAnimatorsEnabled()) {
            progress = clamp(target);
            return;
        }
        animator = ValueAnimator.ofFloat(start, clamp(target));
        animator.setDuration(600);
        animator.addUpdateListener(new ViewAnimationListener(this, 0));
        animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancelled before super detaches, so no further frames update a view that is off screen.
        cancelRendering();
        super.onDetachedFromWindow();
    }

    /** Stops the animation; the ring then shows the current fraction. */
    public final void cancelRendering() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = clamp(target);
        invalidate();
    }

    public final void reset() {
        cancelRendering();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = 10 * density;
        // Subtracting the stroke keeps half of it inside each edge. For example, a 200x160 view at
        // density 2 has a stroke of 20 and size 140, giving the oval 30,10 to 170,150.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFFE4EEF2);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF007782);
        // Sweeps clockwise from the top. A fraction of 0.25 gives 90 degrees, ending at three
        // o'clock.
        canvas.drawArc(oval, -90, 360 * clamp(progress), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFF142E40);
        paint.setTextSize(size / 4.5f);
        // The baseline is at the centre, so the value sits just above it and the label goes size/6
        // lower.
        canvas.drawText(value, getWidth() / 2f, getHeight() / 2f, paint);
        paint.setColor(0xFF64748B);
        // At least 9 dp. In the example above, the label is max(18, 12.7) = 18 px and the value is
        // 140/4.5, about 31 px.
        paint.setTextSize(Math.max(9 * density, size / 11f));
        canvas.drawText(label.trim(), getWidth() / 2f, getHeight() / 2f + size / 6f, paint);
    }
}
