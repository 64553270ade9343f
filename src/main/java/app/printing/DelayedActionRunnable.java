/*
 * Runnable whose kind selects one of two delayed actions. Kind 0 clears the activity's shared
 * finished flag and re-posts its scan-done callback; any other kind passes the stored delay to a
 * countdown timer's tick.
 */
package app.printing;

import ro.solvador.print.MainActivity;

public final class DelayedActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final long delayMs;

    public DelayedActionRunnable(Object target, long delayMs, int kind) {
        this.kind = kind;
        this.target = target;
        this.delayMs = delayMs;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                MainActivity.finishedFlag.set(false);
                if (activity.resumed && !activity.isFinishing() && !activity.isDestroyed()) {
                    // The delay is clamped to at least 5000 ms, so 2000 becomes 5000. Nothing is
                    // posted once the activity is not resumed, is finishing or is destroyed.
                    activity.mainHandler.postDelayed(activity.onScanDone, Math.max(5_000, delayMs));
                }
                break;
            default:
                ((CountdownTimer) target).tick(delayMs);
        }
    }
}
