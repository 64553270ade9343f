package tasks;

import app.printing.TaskDispatcher;

/**
 * One tick of the activity's poll loop: runs the work, then posts itself again on the activity's
 * main handler while the loop is active.
 */
public final class PollTick implements Runnable {
    /** 15 s between ticks, the cadence of the activity's other queue checks. */
    public static final long INTERVAL_MS = 15_000L;
    public final TaskDispatcher dispatcher;
    public final Runnable work;

    public PollTick(TaskDispatcher dispatcher, Runnable work) {
        this.dispatcher = dispatcher;
        this.work = work;
    }

    @Override
    public void run() {
        if (!dispatcher.active) return;
        work.run();
        // The work may have paused the activity, which stops the loop.
        if (dispatcher.active) dispatcher.callbacks.activity.mainHandler.postDelayed(this, INTERVAL_MS);
    }
}
