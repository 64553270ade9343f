package app.printing;

/**
 * What the private queue needs next, as the foreground service reads it (app.scan.DispatchTask
 * 16): active while a send is running or a retry is due within 30 s, quick while a job is being
 * sent (check again in 15 s), deadline the earliest retry time (-1 when none).
 */
public class QueueState {
    public final boolean quick;
    public final boolean active;
    public final long deadline;

    public QueueState(boolean quick, boolean active, long deadline) {
        this.quick = quick;
        this.active = active;
        this.deadline = deadline;
    }
}
