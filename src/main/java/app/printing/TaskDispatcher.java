package app.printing;

import tasks.PollTick;

/**
 * The activity's poll loop. active is set by onResume when the first tick is posted and cleared by
 * onPause and onDestroy, which also remove the pending tick.
 */
public final class TaskDispatcher {
    public boolean active;
    public final ActivityCallbacks callbacks;
    public final PollTick tick;

    public TaskDispatcher(ActivityCallbacks callbacks, Runnable onTick) {
        this.callbacks = callbacks;
        this.tick = new PollTick(this, onTick);
    }
}
