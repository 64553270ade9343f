package ro.solvador.print;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.printing.BackgroundTask;
import app.printing.Checks;
import app.printing.DispatchTask;
import app.printing.KeyVerifier;
import app.printing.SealedStore;

/**
 * Runs the private queue's send passes (PrintJobTransfer.processQueue): as a scheduled job when a
 * network is up and the next retry is due, or at once in the app's process after a change (a wake).
 * Listeners run after each pass, so screens and the foreground service can refresh.
 */
public final class PrivateQueueService extends JobService {
    public static final int JOB_ID = 5329486;
    public static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /** The stop flag of the pass started in the app's process (app.printing.DispatchTask 15). */
    public static final AtomicReference<AtomicBoolean> wakeToken = new AtomicReference<>();
    /** The stop flag of the scheduled job's pass (BackgroundTask). */
    public static final AtomicReference<AtomicBoolean> activeWake = new AtomicReference<>();

    public static void runListeners() {
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** One send pass now, in this process, unless one started here is still running. */
    public static void submitRefresh(Context context) {
        Context app = context.getApplicationContext();
        AtomicBoolean token = new AtomicBoolean();
        if (!wakeToken.compareAndSet(null, token)) return;
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(new DispatchTask(app, token, pool, 15));
    }

    public static void acquireWake(Context context) {
        submitRefresh(context);
    }

    public static void start(Context context) {
        submitRefresh(context);
    }

    public static void onQueueChanged(Context context) {
        runListeners();
        submitRefresh(context);
    }

    public static void ensureRunning(Context context) {
        ensureScheduled(context);
    }

    /** Keeps a scheduled job for the queue's next due entry, unless one is already pending. */
    public static void ensureScheduled(Context context) {
        scheduleWake(context, false);
    }

    public static boolean scheduleWake(Context context) {
        return scheduleWake(context, true);
    }

    /**
     * Schedules the job for the earliest due entry of the current session (with any network), or
     * cancels it when nothing is left to send. False when no job could be scheduled.
     */
    public static boolean scheduleWake(Context context, boolean replace) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null) return false;
            if (!replace && scheduler.getPendingJob(JOB_ID) != null) return true;
            long now = System.currentTimeMillis();
            long next = Checks.nextRetryTime(KeyVerifier.getInstance(context).entries(),
                    new SealedStore(context).getSessionInfo(), now);
            if (next < 0) {
                scheduler.cancel(JOB_ID);
                return true;
            }
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, PrivateQueueService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(Math.max(0L, next - now))
                    .build();
            return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // A pass started in the app is running: this job is finished and run again later.
        if (wakeToken.get() != null) {
            new Handler(Looper.getMainLooper()).post(new app.scan.DispatchTask(14, this, params));
            return true;
        }
        AtomicBoolean stop = new AtomicBoolean();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        synchronized (PrivateQueueService.class) {
            activeWake.set(stop);
        }
        worker.execute(new BackgroundTask(this, stop, worker, params, -1));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AtomicBoolean stop = activeWake.get();
        if (stop != null) stop.set(true);
        return true;
    }
}
