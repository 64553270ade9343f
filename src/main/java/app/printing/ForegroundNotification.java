package app.printing;

/**
 * The queue status that TransferNotifier.computeQueueStatus gives: the unfinished document count
 * (0 cancels the notification), whether a job is being sent (an ongoing notification), whether work
 * is due soon (pendingRetry, which also allows the foreground service to start), the next retry
 * time and the notification's texts.
 */
public final class ForegroundNotification extends QueueState {
    public final int count;
    public final boolean ongoing;
    public final boolean foregroundAllowed;
    public final String title;
    public final String text;

    public ForegroundNotification(int count, boolean ongoing, boolean pendingRetry, long nextAt, String title, String text) {
        super(ongoing, pendingRetry, nextAt);
        this.count = count;
        this.ongoing = ongoing;
        this.foregroundAllowed = pendingRetry;
        this.title = title;
        this.text = text;
    }
}
