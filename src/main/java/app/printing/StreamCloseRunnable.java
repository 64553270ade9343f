/*
 * Cancels an import in two steps. Mode 0 runs on the caller's thread, flags the task and discards
 * its buffer, then queues mode 1 on SizeLimiter's executor. Mode 1 cancels the signal and closes
 * the descriptor.
 */
package app.printing;

import java.util.concurrent.RejectedExecutionException;

public final class StreamCloseRunnable implements Runnable {
    public final int mode;
    public final ImportCancellation task;

    public StreamCloseRunnable(ImportCancellation task, int mode) {
        this.task = task;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
            // Marks the task cancelled, then releases its resources in the background.
            task.cancelled = true;
            task.buffer.discard();
            try {
                SizeLimiter.executor.execute(new StreamCloseRunnable(task, 1));
            } catch (RejectedExecutionException ignored) { }
            break;
            default:
            try {
                task.cancelSignal.cancel();
            } catch (Exception ignored) { }
            // Each release step is caught separately, so a failing cancel still lets the
            // descriptor be closed.
            try {
                if (task.descriptor != null) task.descriptor.close();
            } catch (Exception ignored) { }
            break;
        }
    }
}
